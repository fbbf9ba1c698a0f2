package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

/**
 * The media server's answer to a login: 200 when the user is in the channel, and the files the
 * server records the session into (empty when it does not record).
 */
@Keep
public class LoginResInfo {
    private final int code;
    private final String audioFile;
    private final String videoFile;

    @CalledByNative
    @Keep
    public LoginResInfo(int code, String audioFile, String videoFile) {
        this.code = code;
        this.audioFile = audioFile;
        this.videoFile = videoFile;
    }

    public int getCode() {
        return code;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public String getVideoFile() {
        return videoFile;
    }
}
