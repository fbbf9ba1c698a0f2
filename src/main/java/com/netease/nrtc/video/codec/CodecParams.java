package com.netease.nrtc.video.codec;

/**
 * Extra encoder settings handed to the native encoder as one "key=value;" string.
 */
public class CodecParams {
    public int mode;
    public int frameRate;
    public int level;
    public boolean frameSkip;

    public String build() {
        return "mode=" + mode + ";fps=" + frameRate + ";level=" + level + ";frameskip=" + (frameSkip ? 1 : 0) + ";";
    }
}
