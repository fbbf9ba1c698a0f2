package com.netease.nrtc.video.coding;

/**
 * Converts between rotation degrees and the 2-bit orientation carried in version 2 packets:
 * 0, 90, 180 and 270 degrees are 0, 1, 2 and 3.
 */
public class RotationConverter {

    public static byte toOrientation(int degrees) {
        return (byte) (((degrees % 360 + 360) % 360) / 90);
    }

    public static int fromOrientation(byte orientation) {
        return (orientation & 0x03) * 90;
    }
}
