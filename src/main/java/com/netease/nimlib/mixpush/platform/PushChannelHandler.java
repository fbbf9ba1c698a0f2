package com.netease.nimlib.mixpush.platform;

import android.content.Context;

import com.netease.nimlib.mixpush.MixPushState;
import com.netease.nimlib.mixpush.oppo.OppoPush;

import java.util.Collections;
import java.util.Map;

/**
 * The push handler under the platform names the OPPO files use: OPPO's push (10) is an IMixPush;
 * its token and clicks go to MixPushState as a channel's do.
 */
public class PushChannelHandler {
    private static final Map<Integer, IMixPush> PUSHES = Collections.singletonMap(10, new OppoPush());

    public static IMixPush getMixPush(int pushType) {
        return PUSHES.get(pushType);
    }

    public static void onToken(int pushType, String token) {
        MixPushState.getInstance().onToken(pushType, token);
    }

    public static void onNotificationClick(Context context, Map<String, ?> payload, MixPushState state) {
        state.onNotificationClick(context, payload);
    }
}
