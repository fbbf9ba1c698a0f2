package com.netease.nrtc.sdk.audio;

/**
 * Sees each decoded frame of one remote user.
 */
public interface IRemoteAudioCallBack {
    void onAudioFrame(long uid, AudioFrame frame);
}
