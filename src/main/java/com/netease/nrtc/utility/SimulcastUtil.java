package com.netease.nrtc.utility;

import com.netease.nrtc.video.encoder.VideoFormat;

/**
 * Sizes of the low (base) stream that is sent next to the main one.
 */
public class SimulcastUtil {
    private static final int BASE_LONG_SIDE = 320;

    /**
     * Scales a format so that its long side is at most 320, keeping the aspect ratio and even
     * sizes; the frame rate is kept.
     */
    public static VideoFormat normalizeResolution(VideoFormat format) {
        int longSide = Math.max(format.width, format.height);
        if (longSide <= BASE_LONG_SIDE) {
            return format;
        }
        int width = format.width * BASE_LONG_SIDE / longSide & ~1;
        int height = format.height * BASE_LONG_SIDE / longSide & ~1;
        return new VideoFormat(width, height, format.frameRate);
    }
}
