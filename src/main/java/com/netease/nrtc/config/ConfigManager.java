package com.netease.nrtc.config;

import com.netease.yunxin.base.trace.Trace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the device compatibility config the app hands in (a JSON object keyed by
 * {@link ConfigKey} names). A key the config lacks gives the caller's default.
 */
public class ConfigManager {
    private static final Map<ConfigKey, Object> values = new EnumMap<>(ConfigKey.class);

    /**
     * Replaces the current config. Unknown names are ignored; a bad JSON text clears it.
     */
    public static synchronized void load(String json) {
        values.clear();
        try {
            JSONObject obj = new JSONObject(json);
            for (ConfigKey key : ConfigKey.values()) {
                Object value = obj.opt(key.jsonName());
                if (value != null && value != JSONObject.NULL) {
                    values.put(key, value);
                }
            }
        } catch (JSONException e) {
            Trace.e("ConfigManager", "bad compat config: " + e.getMessage());
        }
    }

    public static synchronized boolean contains(ConfigKey key) {
        return values.containsKey(key);
    }

    public static synchronized Object get(ConfigKey key) {
        return values.get(key);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(ConfigKey key, T defaultValue) {
        Object value = values.get(key);
        return defaultValue.getClass().isInstance(value) ? (T) value : defaultValue;
    }

    public static synchronized int getInt(ConfigKey key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static synchronized float getFloat(ConfigKey key, float defaultValue) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    public static synchronized boolean getBoolean(ConfigKey key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * The entries of an array value as strings; a single value gives a list of one.
     */
    public static synchronized List<String> getValues(ConfigKey key) {
        List<String> list = new ArrayList<>();
        Object value = values.get(key);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        } else if (value != null) {
            list.add(value.toString());
        }
        return list;
    }
}
