package com.netease.nrtc.voice.device;

import com.netease.yunxin.base.trace.Trace;

public abstract class AudioRecorder {

    /** Stops capture that configure started. */
    public abstract void stop();

    /**
     * Always returns 0. It only records the flag for recorders to read.
     */
    public static int setMicrophoneMute(boolean on) {
        Trace.i("IAudioRecorder", "setMicrophoneMute(" + on + ")");
        muted = on;
        return 0;
    }

    public static boolean isMicrophoneMute() {
        return muted;
    }

    /**
     * sendBlankFrameIfUserMute decides what readData delivers while muted.
     */
    public abstract int readData(byte[] data, int offset, int length, int micNum, int sndSpeakerDelay, boolean sendBlankFrameIfUserMute);

    /**
     * Static, so one mute state is shared by every recorder instance.
     */
    protected static volatile boolean muted;


    public interface RecorderListener {
        void onStarted();

        void onStopped();

        void onRestarted();

        void onDeviceError(String message);

        void onDeviceWarning(String message);
    }

    public interface RecordCallback {
        int onAudioData(byte[] data, int sampleRate, int channels, int frames, long timestamp);
    }

    public abstract boolean configure(int source, int sampleRate, int channels);

}
