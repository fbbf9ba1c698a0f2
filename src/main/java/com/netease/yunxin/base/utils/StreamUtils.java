package com.netease.yunxin.base.utils;

import java.io.Closeable;

public class StreamUtils {
    /**
     * Closes and ignores any error; null is allowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
