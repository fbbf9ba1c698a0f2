package com.netease.yunxin.base.trace;

import android.util.Log;

/**
 * The SDK's log. Lines go to the platform log under their tag; the forms with an id put it in
 * front of the message. Engines that share the trace hold it from CreateTrace to ReturnTrace.
 */
public class Trace {
    private static int users;

    public static synchronized void CreateTrace() {
        users++;
    }

    public static synchronized void ReturnTrace() {
        if (users > 0) {
            users--;
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, long id, String msg) {
        d(tag, "[" + id + "] " + msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, long id, String msg) {
        i(tag, "[" + id + "] " + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, long id, String msg) {
        w(tag, "[" + id + "] " + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, long id, String msg) {
        e(tag, "[" + id + "] " + msg);
    }
}
