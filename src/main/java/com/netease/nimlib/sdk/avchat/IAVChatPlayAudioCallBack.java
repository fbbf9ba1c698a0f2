package com.netease.nimlib.sdk.avchat;

import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;

/**
 * The mixed audio as it is played out.
 */
public interface IAVChatPlayAudioCallBack extends IPlayAudioCallBack {
}
