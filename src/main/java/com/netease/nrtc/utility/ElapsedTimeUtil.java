package com.netease.nrtc.utility;

import android.os.SystemClock;

public class ElapsedTimeUtil {
    /** Milliseconds since boot, truncated to int; differences stay right across the wrap. */
    public static int getElapsedMillis() {
        return (int) SystemClock.elapsedRealtime();
    }
}
