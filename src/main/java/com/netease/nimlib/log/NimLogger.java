/*
 * Static wrappers over android.util.Log. The level methods take a tag, and the short forms route
 * to them under a fixed tag: "NIM", "Plugin" or "MixPush".
 */
package com.netease.nimlib.log;

import android.util.Log;

/**
 * The IM SDK's log, on the platform log. The one-argument forms log under the tag of their part.
 */
public class NimLogger {
    private static final String TAG = "NIM";

    public static void debug(String tag, String msg) {
        // String.valueOf logs a null message as the text "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * e and log are aliases that log at error and info level respectively.
     */
    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void log(String msg) {
        info(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void logPlugin(String msg) {
        info("Plugin", msg);
    }

    public static void mixPush(String msg) {
        info("MixPush", msg);
    }

    /**
     * logMixPush and mixPush both log at info level under the "MixPush" tag.
     */
    public static void logMixPush(String msg) {
        mixPush(msg);
    }
}
