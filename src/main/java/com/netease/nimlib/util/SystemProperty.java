package com.netease.nimlib.util;

/**
 * Reads Android system properties (android.os.SystemProperties, which the SDK can't name).
 */
public class SystemProperty {
    /**
     * The property's value, or def when it is unset or can't be read.
     */
    public static String get(String key, String def) {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, def);
            return (String) value;
        } catch (Exception e) {
            return def;
        }
    }
}
