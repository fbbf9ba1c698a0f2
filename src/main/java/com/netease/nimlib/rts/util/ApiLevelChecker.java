package com.netease.nimlib.rts.util;

import android.os.Build;

public class ApiLevelChecker {
    /**
     * Whether the device runs at least this Android API level.
     */
    public static boolean isApiLevelSupported(int level) {
        return Build.VERSION.SDK_INT >= level;
    }
}
