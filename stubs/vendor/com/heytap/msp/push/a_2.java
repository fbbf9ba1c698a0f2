package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the Heytap (OPPO) push SDK's push manager, under the shrunk names the SDK calls:
 * a() tells whether the device (an OPPO one) has the push service; a(context, key, secret,
 * callback) asks it to register the app, and the push service answers later: a test plays it with
 * answerRegister. b() is the call the SDK makes after registering; nothing here depends on it.
 */
public class a_2 {
    private static com.heytap.msp.push.a.a_2 pending;

    public static boolean a() {
        return "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void a(Context context, String appKey, String appSecret, com.heytap.msp.push.a.a_2 callback) {
        pending = callback;
    }

    public static void b() {
    }

    /** The push service's answer to the last register: its state and the register id. */
    public static void answerRegister(int state, String registerId) {
        pending.onRegister(state, registerId);
    }
}
