package com.netease.nrtc.sdk.audio;

/**
 * Sees each mixed frame before playout.
 */
public interface IPlayAudioCallBack {
    boolean onPlayAudioFrame(AudioFrame frame);
}
