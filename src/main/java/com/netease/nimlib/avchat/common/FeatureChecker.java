package com.netease.nimlib.avchat.common;

import android.os.Build;

/**
 * What the device's Android supports.
 */
public class FeatureChecker {
    /**
     * @param apiLevel the Android API level a feature needs (16 for calls and rooms: the media
     *                 codecs the engine uses)
     */
    public static boolean isSupported(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
