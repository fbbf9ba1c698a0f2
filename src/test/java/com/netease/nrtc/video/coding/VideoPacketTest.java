/*
 * Round-trips one encoded frame through VideoPacket.Packer and Unpacker for header versions 0, 1
 * and 2. It checks which fields survive each version and the packet length each version produces,
 * and checks that an unknown version, a too-small target or a truncated packet is refused. The
 * encoded helper builds the frame, and roundTrip packs it, unpacks it and checks the fields that
 * every version keeps.
 */
package com.netease.nrtc.video.coding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.video.VideoFrame2;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPacketTest {
    /**
     * Every field is non-zero, so a field a version drops shows up as 0 after unpacking.
     */
    private static VideoFrame2 encoded() {
        VideoFrame2 frame = new VideoFrame2();
        frame.data = new byte[]{1, 2, 3, 4, 5};
        frame.dataLen = 5;
        frame.width = 640;
        frame.height = 360;
        frame.timestamp = 123456789L;
        frame.frameType = 1;
        frame.codecType = 3;
        frame.layerIndex = 2;
        frame.rotation = 270;
        return frame;
    }

    /**
     * The 64-byte packet is larger than any header plus the 5-byte payload.
     */
    private static VideoFrame2 roundTrip(int version, int expectedLength) {
        byte[] packet = new byte[64];
        // The returned value is the packet length. For a 5-byte payload, versions 1 and 2 return
        // 29 (a 24-byte header) and version 0 returns 25 (a 20-byte header).
        int length = new VideoPacket.Packer().pack(encoded(), packet, version);
        assertEquals(expectedLength, length);
        VideoFrame2 out = new VideoFrame2();
        // The output payload array is sized to the whole packet, which is always enough for the 5
        // payload bytes.
        out.data = new byte[length];
        // Unpack reports the same length it consumed, so a mismatch means the two sides disagree
        // on the header size.
        assertEquals(length, new VideoPacket.Unpacker().unpack(packet, length, out, version));
        assertEquals(5, out.dataLen);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Arrays.copyOf(out.data, 5));
        assertEquals(123456789L, out.timestamp);
        assertEquals(640, out.width);
        assertEquals(360, out.height);
        return out;
    }

    @Test
    public void versionTwoCarriesTypeLayerAndRotation() {
        VideoFrame2 out = roundTrip(2, 29);
        assertEquals(1, out.frameType);
        assertEquals(3, out.codecType);
        assertEquals(2, out.layerIndex);
        assertEquals(270, out.rotation);
    }

    @Test
    public void olderVersionsDropWhatTheirHeaderLacks() {
        // Version 1 has the same 29-byte length as version 2 but does not carry rotation, so
        // rotation reads back as 0.
        assertEquals(0, roundTrip(1, 29).rotation);
        // Version 0 is 4 bytes shorter and also loses frame type and layer index.
        VideoFrame2 versionZero = roundTrip(0, 25);
        assertEquals(0, versionZero.frameType);
        assertEquals(0, versionZero.layerIndex);
    }

    @Test
    public void unknownVersionOrShortBufferIsRefused() {
        assertEquals(-1, new VideoPacket.Packer().pack(encoded(), new byte[64], 3));
        // Version 2 needs 29 bytes, so a 28-byte target is refused with -1 instead of being partly
        // written.
        assertEquals(-1, new VideoPacket.Packer().pack(encoded(), new byte[28], 2));
        VideoFrame2 out = new VideoFrame2();
        out.data = new byte[2];
        // Four bytes are less than any header, so unpacking them gives a negative result.
        assertTrue(new VideoPacket.Unpacker().unpack(new byte[]{0, 0, 0, 24}, 4, out, 2) < 0);
    }
}
