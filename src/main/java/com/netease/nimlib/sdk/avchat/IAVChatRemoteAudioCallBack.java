package com.netease.nimlib.sdk.avchat;

import com.netease.nrtc.sdk.audio.AudioFrame;

/**
 * The decoded audio of one remote user, frame by frame.
 */
public interface IAVChatRemoteAudioCallBack {
    void onAudioFrame(String account, AudioFrame frame);
}
