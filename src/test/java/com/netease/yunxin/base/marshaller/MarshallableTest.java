/*
 * Checks that Marshallable writes and reads back a fixed sequence of byte, short, int, 64-bit and
 * raw byte values. It also checks the byte order on the wire and that a too-small target is left
 * untouched while the needed length is still returned.
 */
package com.netease.yunxin.base.marshaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MarshallableTest {
    @Test
    public void whatOneSideMarshallsTheOtherUnmarshalls() {
        Marshallable writer = new Marshallable();
        writer.wrap(new byte[64]);
        writer.pushByte((byte) 7).pushShort((short) -2).pushInt(0x12345678)
                .pushInt64(0x0102030405060708L).pushBytes(new byte[]{9, 8, 7}, 3);
        // position() counts the bytes pushed so far: 1 + 2 + 4 + 8 + 3 = 18. That shows pushBytes
        // writes no length prefix.
        byte[] wire = new byte[writer.position()];
        // marshall returns the byte count written, 18.
        assertEquals(18, writer.marshall(wire));
        // The int starts at offset 3, after the byte and the short. Its low byte 0x78 comes first,
        // so values are little-endian.
        assertEquals(0x78, wire[3]);

        Marshallable reader = new Marshallable();
        reader.unmarshall(wire);
        assertEquals(7, reader.popByte());
        assertEquals(-2, reader.popShort());
        assertEquals(0x12345678, reader.popInt());
        assertEquals(0x0102030405060708L, reader.popInt64());
        byte[] tail = new byte[3];
        reader.popBytes(tail, 3);
        assertArrayEquals(new byte[]{9, 8, 7}, tail);
    }

    @Test
    public void tooShortTargetGetsNothingButTheLength() {
        Marshallable writer = new Marshallable();
        writer.wrap(new byte[8]);
        writer.pushInt(5).pushInt(6);
        byte[] small = new byte[4];
        // Eight bytes are needed but only four fit, so marshall returns 8 and writes nothing.
        assertEquals(8, writer.marshall(small));
        assertArrayEquals(new byte[4], small);
    }
}
