package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.sdk.audio.AudioFrame;

import java.nio.ByteBuffer;

/**
 * An audio frame an observer may filter: its PCM samples are changed in place.
 */
public class AVChatAudioFrame {
    private final AudioFrame frame;

    public AVChatAudioFrame(AudioFrame frame) {
        this.frame = frame;
    }

    public ByteBuffer getData() {
        return frame.getData();
    }

    public int getSamplesPerChannel() {
        return frame.getSamplesPerChannel();
    }

    public int getChannels() {
        return frame.getChannels();
    }

    public int getSamplesPerSec() {
        return frame.getSamplesPerSec();
    }
}
