package com.netease.nrtc.utility;

import android.content.Context;

/**
 * Switches the SDK keeps in its own shared preferences ("nrtc_sdk").
 */
public class PreferenceUtil {
    public static boolean isCrashCatchEnabled(Context context) {
        return context.getSharedPreferences("nrtc_sdk", Context.MODE_PRIVATE)
                .getBoolean("crash_catch", false);
    }
}
