/*
 * Each pop reads at the buffer's current position and moves it on, so the calls must follow the
 * exact order of the Packer puts that made the body; ByteBuffer's default big-endian order matches
 * DataOutputStream's.
 */
package com.netease.nimlib.push.packet.pack;

import com.netease.nimlib.push.packet.property.PropertyMap;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads a packet body in the order and form Packer wrote it. Reading past its end throws
 * BufferUnderflowException.
 */
public class Unpack {
    private final ByteBuffer buffer;

    public Unpack(byte[] body) {
        buffer = ByteBuffer.wrap(body);
    }

    public int popInt() {
        return buffer.getInt();
    }

    public long popLong() {
        return buffer.getLong();
    }

    public String popString() {
        int length = buffer.getInt();
        // Packer writes -1 for a null string, so any negative length yields null and no array is
        // allocated.
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        buffer.get(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    public PropertyMap popProperty() {
        PropertyMap property = new PropertyMap();
        for (int count = popInt(); count > 0; count--) {
            int key = popInt();
            property.put(key, popString());
        }
        return property;
    }
}
