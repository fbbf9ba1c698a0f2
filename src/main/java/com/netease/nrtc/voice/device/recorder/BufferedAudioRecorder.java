package com.netease.nrtc.voice.device.recorder;

import com.netease.nrtc.voice.device.AudioRecorder;

/**
 * Push-mode recorder: the app hands in PCM (external audio source) and each chunk goes to the
 * sender as if captured. While the microphone is muted, silence is sent in its place.
 */
public class BufferedAudioRecorder extends AudioRecorder {
    private final RecordCallback callback;
    private final RecorderListener listener;
    private volatile boolean started;

    public BufferedAudioRecorder(RecordCallback callback, RecorderListener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public boolean configure(int source, int sampleRate, int channels) {
        started = true;
        listener.onStarted();
        return true;
    }

    @Override
    public void stop() {
        if (started) {
            started = false;
            listener.onStopped();
        }
    }

    /**
     * Called as (pcm, byte count, sample rate, channels, timestamp, interleaved).
     */
    @Override
    public int readData(byte[] data, int size, int sampleRate, int channels, int timestamp, boolean interleaved) {
        if (!started) {
            return -500;
        }
        if (muted) {
            data = new byte[size];
        }
        return callback.onAudioData(data, size, sampleRate, channels, timestamp);
    }
}
