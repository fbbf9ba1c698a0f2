/*
 * Runs microphone capture as a start/stop cycle: configure tears down any earlier capture, opens
 * and starts an AudioRecord, then launches one capture thread that reads until the volatile
 * running flag is cleared. stop clears that flag, waits for the thread, releases the recorder and
 * reports onStopped. Both are synchronized, so a restart cannot interleave with a teardown. The
 * capture thread reads the inherited muted flag on every chunk.
 */
package com.netease.nrtc.voice.device.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;

import com.netease.nrtc.voice.device.AudioRecorder;
import com.netease.yunxin.base.trace.Trace;

import java.util.Arrays;

/**
 * Pull-mode recorder: captures the microphone with AudioRecord on its own thread and hands each
 * 10 ms of 16-bit PCM to the sender. While the microphone is muted, silence is sent.
 */
public class StreamAudioRecorder extends AudioRecorder {
    private static final String TAG = "StreamAudioRecorder";

    private final RecordCallback callback;
    private final RecorderListener listener;
    private AudioRecord record;
    private Thread thread;
    private volatile boolean running;

    public StreamAudioRecorder(Context context, RecordCallback callback, RecorderListener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public synchronized boolean configure(int source, int sampleRate, int channels) {
        // Reconfiguring first shuts down the previous thread and recorder before the record field
        // is replaced.
        stop();
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // Bytes in 10 ms of 16-bit PCM, for example 48000 Hz stereo gives 480 × 2 × 2 = 1920.
        int chunk = sampleRate / 100 * channels * 2;
        int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        try {
            // The buffer holds at least two chunks, or the platform minimum if that is larger.
            record = new AudioRecord(source, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, chunk * 2));
            record.startRecording();
        } catch (Exception e) {
            Trace.e(TAG, "start capture failed: " + e);
            listener.onDeviceError("start capture failed: " + e.getMessage());
            // No thread is started on failure, so stop later returns early and onStopped is not
            // reported.
            releaseRecord();
            return false;
        }
        running = true;
        // The thread keeps its own reference, so releaseRecord nulling the field does not affect
        // reads in progress.
        AudioRecord current = record;
        thread = new Thread(() -> capture(current, new byte[chunk], sampleRate, channels), "nrtc_audio_capture");
        thread.start();
        listener.onStarted();
        return true;
    }

    private void capture(AudioRecord current, byte[] buffer, int sampleRate, int channels) {
        while (running) {
            int read = current.read(buffer, 0, buffer.length);
            if (read < 0) {
                Trace.e(TAG, "capture read failed: " + read);
                listener.onDeviceError("capture read failed: " + read);
                // A negative error code ends the thread, but the thread field stays set, so a
                // later stop still releases the recorder.
                break;
            }
            if (read == 0) {
                listener.onDeviceWarning("capture read " + read);
                continue;
            }
            if (muted) {
                // Only the bytes actually read are zeroed.
                Arrays.fill(buffer, 0, read, (byte) 0);
            }
            callback.onAudioData(buffer, read, sampleRate, channels, SystemClock.elapsedRealtime());
        }
    }

    @Override
    public synchronized void stop() {
        if (thread == null) {
            return;
        }
        running = false;
        try {
            // If the thread has not exited after 2 s, the recorder is released anyway.
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        releaseRecord();
        listener.onStopped();
    }

    private void releaseRecord() {
        if (record != null) {
            try {
                record.stop();
            } catch (IllegalStateException ignored) {
                // never started
            }
            record.release();
            record = null;
        }
    }

    /** Pushed PCM is not taken in pull mode. */
    @Override
    public int readData(byte[] data, int size, int sampleRate, int channels, int timestamp, boolean interleaved) {
        // A negative result tells the pusher that this recorder does not accept pushed PCM.
        return -700;
    }
}
