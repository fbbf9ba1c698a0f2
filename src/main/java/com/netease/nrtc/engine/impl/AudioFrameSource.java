package com.netease.nrtc.engine.impl;

import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

/**
 * The engine's media transport as the voice and video senders see it.
 */
public interface AudioFrameSource {
    int sendAudioFrame(long channelId, WrappedNativeAudioFrame frame);

    WrappedNativeAudioFrame getAudioFrame(long channelId, int decodeFrameRate);

    /**
     * @param frameKind 2 for a key frame, 1 for a delta frame
     */
    void sendVideoPacket(byte[] packet, int length, int videoType, int frameKind, int encodeCostMs,
                         int captureIntervalMs);
}
