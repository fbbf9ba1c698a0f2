/*
 * Decodes one audio file into an EffectModel on the loader's handler thread and reports the
 * outcome once through PreloadCallback. Before decoding, it rejects the file when the decoder
 * cannot open it, the duration exceeds ten seconds, a format value is not positive or the sample
 * rate is outside the supported set. It then decodes frame by frame until the decoder stops or the
 * task is cancelled. Every path ends in finish, which releases the decoder.
 */
package com.netease.nrtc.voice.effect;

import com.netease.nrtc.voice.codec.AudioFileDecoder;
import com.netease.yunxin.base.trace.Trace;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PreloadAudioEffectTask implements Runnable {

    private EffectModel model;
    private AudioFileDecoder decoder;
    private PreloadCallback listener;
    private String path;
    private int id;
    private volatile boolean canceled = false;

    PreloadAudioEffectTask(int id, String path, PreloadCallback listener) {
        this.id = id;
        this.path = path;
        this.listener = listener;
        this.decoder = new AudioFileDecoder();
    }

    @Override
    public void run() {
        // A task cancelled before it starts still calls finish, so the listener always hears back.
        if (canceled || !decoder.initBlock(new File(path))) {
            finish(3204);
            return;
        }

        int sampleRate = decoder.getSampleRate();
        int channelCount = decoder.getChannelCount();
        long durationUs = decoder.getDurationUs();

        // Ten seconds expressed in microseconds. Longer files report 3203, checked before the
        // format values.
        if (durationUs > 10 * 1000 * 1000) {
            Trace.i("PreloadAudioEffectTask", "preload audio too long , id = " + id + ", duration = " + durationUs + " ms");
            finish(3203);
            return;
        }

        if (sampleRate <= 0 || channelCount <= 0 || durationUs <= 0) {
            Trace.e("PreloadAudioEffectTask", "preload audio err , id = " + id + " , sampleRate = " + sampleRate +
                    ", channelCount = " + channelCount + ", duration = " + durationUs);
            finish(3204);
            return;
        }

        if (isUnsupportedSampleRate(sampleRate)) {
            Trace.e("PreloadAudioEffectTask", "preload audio un support sample rate , id = " + id + " , sampleRate = " + sampleRate);
            finish(3204);
            return;
        }

        createModel(sampleRate, channelCount, durationUs);
        while (!canceled && decodeStep()) ;
        // Success needs the decoder to have reached the end of its output. Stopping early,
        // including by cancel, yields 3204.
        finish(decoder.isOutputEOF() ? 3201 : 3204);
    }

    private void createModel(int sampleRate, int channelCount, long duration) {
        model = new EffectModel(sampleRate, channelCount, duration);
    }

    private boolean decodeStep() {
        // Output is fed even when decodeFrame returns false, so a frame that is ready at the last
        // step is kept.
        boolean ret = decoder.decodeFrame();
        if (ret) {
            if (decoder.isOutputReady()) {
                feedOutput();
            }
        } else if (decoder.isOutputReady()) {
            feedOutput();
        }
        return ret;
    }

    private void feedOutput() {
        ByteBuffer buffer = decoder.getOutputBuffer();
        ((Buffer) buffer).flip();
        model.append(buffer);
    }

    private void finish(int status) {
        // Releases the decoder before the callback, on every path.
        decoder.release();
        if (listener != null) {
            listener.onTaskFinished(this, status);
        }
    }

    public int getId() {
        return id;
    }

    public EffectModel getModel() {
        return model;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public String getPath() {
        return path;
    }

    public void cancel() {
        this.canceled = true;
    }

    interface PreloadCallback {
        void onTaskFinished(PreloadAudioEffectTask task, int result);
    }


    // 只支持以下几种采样率
    private boolean isUnsupportedSampleRate(int sampleRate) {
        // Only 8000, 16000, 32000, 44100 and 48000 Hz pass; any other rate makes the task report
        // 3204.
        return sampleRate != 8000
                && sampleRate != 16000
                && sampleRate != 32000
                && sampleRate != 44100
                && sampleRate != 48000;
    }
}
