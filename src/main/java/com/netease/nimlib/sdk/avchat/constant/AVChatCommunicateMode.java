package com.netease.nimlib.sdk.avchat.constant;

/**
 * 通话网络服务模式
 */
public interface AVChatCommunicateMode {
    /**
     * Video communication mode
     */
    int VIDEO_MODE = 1;

    /**
     * Audio communication mode
     */
    int AUDIO_MODE = 2;

}
