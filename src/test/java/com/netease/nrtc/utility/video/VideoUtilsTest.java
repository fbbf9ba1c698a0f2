/*
 * Checks two VideoUtils size helpers: fitting a source size into a requested size, and computing
 * frame buffer lengths per format code.
 */
package com.netease.nrtc.utility.video;

import static org.junit.Assert.assertEquals;

import com.netease.yunxin.base.utils.Size;

import org.junit.Test;

public class VideoUtilsTest {
    @Test
    public void sendSizeKeepsTheSourceShapeInsideTheRequest() {
        // A 1280x720 source asked for 480x640 comes back as 640x360. The 16:9 shape is kept, and
        // the long side equals the request's long side of 640.
        Size size = VideoUtils.scaleSizeWithAlignment(1280, 720, 480, 640);
        assertEquals(640, size.getWidth());
        assertEquals(360, size.getHeight());
        // A 320x181 source inside a far larger request is not enlarged, and its height comes back
        // as 180.
        Size small = VideoUtils.scaleSizeWithAlignment(320, 181, 1280, 720);
        assertEquals(320, small.getWidth());
        assertEquals(180, small.getHeight());
    }

    @Test
    public void bufferSizeRoundsChromaUp() {
        // The 5x3 luma plane is 15 bytes. Each of the two chroma planes rounds up to ceil(5/2) x
        // ceil(3/2) = 3x2, so the total is 15 + 12 = 27.
        assertEquals(5 * 3 + 2 * 3 * 2, VideoUtils.calcBufferSize(1, 5, 3));
        assertEquals(640 * 480 * 3 / 2, VideoUtils.calcBufferSize(13, 640, 480));
        assertEquals(-1, VideoUtils.calcBufferSize(4, 640, 480));
    }
}
