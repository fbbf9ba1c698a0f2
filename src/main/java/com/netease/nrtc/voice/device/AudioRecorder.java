/*
 * Base type for microphone capture. Subclasses implement configure, readData and stop, while one
 * static mute flag is shared by every recorder. RecorderListener receives lifecycle and device
 * messages, and RecordCallback receives captured audio with its format and timestamp.
 */
package com.netease.nrtc.voice.device;

import com.netease.yunxin.base.trace.Trace;

public abstract class AudioRecorder {

    /** Stops capture that configure started. */
    public abstract void stop();

    public static int setMicrophoneMute(boolean on) {
        Trace.i("IAudioRecorder", "setMicrophoneMute(" + on + ")");
        muted = on;
        // Always returns 0. The flag is static and volatile, so the change reaches every recorder
        // and every thread.
        return 0;
    }

    public static boolean isMicrophoneMute() {
        return muted;
    }

    public abstract int readData(byte[] data, int size, int sampleRate, int channels, int timestamp, boolean interleaved);

    protected static volatile boolean muted;


    public interface RecorderListener {
        void onStarted();

        void onStopped();

        void onRestarted();

        void onDeviceError(String message);

        void onDeviceWarning(String message);
    }

    public interface RecordCallback {
        int onAudioData(byte[] data, int size, int sampleRate, int channels, long timestamp);
    }

    public abstract boolean configure(int source, int sampleRate, int channels);

}
