package com.netease.yunxin.nos.util;

import android.util.Log;

import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.nos.sdk.NosComponent;

/**
 * NOS log lines go to the component's LogCallback, set by NosFacade.setupOnce, or else to Trace.
 */
public class NosLogger {

    public static NosComponent.LogCallback logCallback;

    public static void log(String tag, String msg) {
        NosComponent.LogCallback callback = logCallback;
        if (callback != null) {
            callback.log(Log.INFO, tag, msg);
        } else {
            Trace.i(tag, msg);
        }
    }
}
