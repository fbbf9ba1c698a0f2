package com.netease.yunxin.base.utils;

import android.os.Handler;
import android.os.Looper;

public class LooperUtils {
    /**
     * Lets messages already due run, then ends the looper; null is allowed.
     */
    public static void quitSafely(Looper looper) {
        if (looper != null) {
            looper.quitSafely();
        }
    }

    public static void quitSafely(Handler handler) {
        if (handler != null) {
            quitSafely(handler.getLooper());
        }
    }
}
