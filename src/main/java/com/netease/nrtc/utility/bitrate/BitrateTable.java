package com.netease.nrtc.utility.bitrate;

import android.util.SparseIntArray;

/**
 * Default send bitrate (bps) per video stream type, from the size and frame rate it was last
 * updated with: the table gives the bitrate at 15 fps, scaled linearly by frame rate.
 */
public class BitrateTable {
    /** Pixel counts and their bitrates at 15 fps. */
    private static final int[] PIXELS = {176 * 144, 320 * 240, 640 * 480, 1280 * 720, 1920 * 1080};
    private static final int[] KBPS = {100, 250, 600, 1200, 2400};

    private static final BitrateTable instance = new BitrateTable();
    private final SparseIntArray bitrates = new SparseIntArray();

    public static BitrateTable getInstance() {
        return instance;
    }

    public synchronized void update(int width, int height, int fps, int videoType) {
        int pixels = width * height;
        int i = 0;
        while (i < PIXELS.length - 1 && pixels > PIXELS[i]) {
            i++;
        }
        bitrates.put(videoType, KBPS[i] * 1000 * Math.max(fps, 1) / 15);
    }

    /** 0 until the type has been updated. */
    public synchronized int getBitrate(int videoType) {
        return bitrates.get(videoType);
    }
}
