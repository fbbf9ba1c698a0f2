/*
 * Walks the receivers the app's manifest declares and returns a new instance of the first one
 * whose class is the requested receiver type or extends it. The two public methods fix that type,
 * and any failure gives null.
 */
package com.netease.nimlib.mixpush.receiver;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.sdk.mixpush.MeiZuPushReceiver;
import com.netease.nimlib.sdk.mixpush.MiPushMessageReceiver;

/**
 * Finds the app's own push receivers: the first receiver its manifest declares of the type.
 */
public class PushReceiverProvider {
    public static MiPushMessageReceiver getMiPushReceiver(Context context) {
        return find(context, MiPushMessageReceiver.class);
    }

    public static MeiZuPushReceiver getMeizuReceiver(Context context) {
        return find(context, MeiZuPushReceiver.class);
    }

    /**
     * Returns null for a null context, when nothing matches, or when any step throws.
     */
    private static <T> T find(Context context, Class<T> type) {
        if (context == null) {
            return null;
        }
        try {
            ActivityInfo[] receivers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            // A package with no receivers reports a null array, which is treated as empty.
            for (ActivityInfo receiver : receivers == null ? new ActivityInfo[0] : receivers) {
                // Receivers load in manifest order; one class that fails to load or construct ends
                // the search with null, even if a later receiver would match.
                Class<?> receiverClass = Class.forName(receiver.name);
                if (type.isAssignableFrom(receiverClass)) {
                    // The instance comes from the no-argument constructor, so it is a new object,
                    // not one the system created for a broadcast.
                    return type.cast(receiverClass.getDeclaredConstructor().newInstance());
                }
            }
        } catch (Exception e) {
            NimLogger.mixPush("search " + type.getSimpleName() + " failed: " + e);
        }
        return null;
    }
}
