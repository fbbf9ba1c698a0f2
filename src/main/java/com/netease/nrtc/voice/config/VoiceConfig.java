package com.netease.nrtc.voice.config;

/**
 * Send codec settings, in the order the native send codec takes them.
 */
public class VoiceConfig {
    /** Codec announced to the media server: 4 speech, 5 high-quality music. */
    private static final int SPEECH = 4;
    private static final int MUSIC = 5;

    public short codecType;
    public long sampleRate;
    public short channels;
    public short bitrate;
    public long frameSize;
    public boolean complexity;
    public int fecEnabled;
    public boolean vadEnabled;
    public boolean packetLossRate;
    public int dtxEnabled;
    public int application;

    /** Speech at 16 kHz or, high quality, music at 48 kHz; mono, 20 ms frames. */
    public VoiceConfig(boolean highQuality) {
        codecType = (short) getAudioParameter(highQuality);
        sampleRate = highQuality ? 48000 : 16000;
        channels = 1;
        bitrate = (short) (highQuality ? 64 : 24);
        frameSize = 20;
        vadEnabled = !highQuality;
    }

    public static long getAudioParameter(boolean highQuality) {
        return highQuality ? MUSIC : SPEECH;
    }
}
