package com.netease.nrtc.video.codec;

/**
 * Codecs the hardware helpers look for; native code names them by constant name.
 */
public enum VideoCodecType {
    H264("video/avc"),
    H265("video/hevc");

    private final String mimeType;

    VideoCodecType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String mimeType() {
        return mimeType;
    }
}
