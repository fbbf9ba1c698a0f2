package com.netease.nimlib.push.packet.pack;

import com.netease.nimlib.push.packet.property.PropertyMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes a packet body: big-endian ints and longs; a string as its UTF-8 length (int) and bytes,
 * null as length -1; a property as its entry count and each int key with its string value.
 * Unpack reads the same.
 */
public class Packer {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public Packer putInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public Packer putLong(long value) {
        try {
            out.writeLong(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public Packer putString(String value) {
        if (value == null) {
            return putInt(-1);
        }
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        putInt(data.length);
        bytes.write(data, 0, data.length);
        return this;
    }

    public Packer putProperty(PropertyMap property) {
        Map<Integer, String> values = property.toMap();
        putInt(values.size());
        for (Map.Entry<Integer, String> entry : values.entrySet()) {
            putInt(entry.getKey());
            putString(entry.getValue());
        }
        return this;
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
