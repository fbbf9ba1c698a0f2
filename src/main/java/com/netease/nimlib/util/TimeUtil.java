package com.netease.nimlib.util;

public class TimeUtil {
    /** wall-clock time in milliseconds */
    public static long now() {
        return System.currentTimeMillis();
    }
}
