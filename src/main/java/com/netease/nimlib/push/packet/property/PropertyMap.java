package com.netease.nimlib.push.packet.property;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A protocol property: values under int keys, kept and sent as strings.
 */
public class PropertyMap {
    private final Map<Integer, String> values = new LinkedHashMap<>();

    public void put(int key, String value) {
        values.put(key, value);
    }

    public void put(int key, int value) {
        values.put(key, String.valueOf(value));
    }

    public void put(int key, long value) {
        values.put(key, String.valueOf(value));
    }

    public String getString(int key) {
        return values.get(key);
    }

    /**
     * 0 when the key is absent.
     */
    public long getLong(int key) {
        String value = values.get(key);
        return value == null ? 0 : Long.parseLong(value);
    }

    public Map<Integer, String> toMap() {
        return values;
    }
}
