/*
 * Registers and unregisters broadcast receivers, catching any exception from the context and
 * logging it as a warning. Callers are not told of a failure, so a receiver that failed to
 * register stays silent with no error.
 */
package com.netease.nrtc.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.netease.yunxin.base.trace.Trace;

/**
 * Registers receivers without letting a failure (null context, receiver already gone) escape.
 */
public class ReceiverUtils {
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        try {
            context.registerReceiver(receiver, filter);
        } catch (Exception e) {
            Trace.w("ReceiverUtils", "register failed: " + e);
        }
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            Trace.w("ReceiverUtils", "unregister failed: " + e);
        }
    }
}
