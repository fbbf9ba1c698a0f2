/*
 * A static initializer builds a fixed table of PushChannel objects keyed by channel id.
 * MixPushManager looks the configured id up here to decide whether a channel starts. isAvailable
 * reads MixPushState instead, so it reports what init started rather than what the table holds.
 */
package com.netease.nimlib.mixpush.channel;

import android.content.Context;

import com.netease.nimlib.mixpush.MixPushState;
import com.netease.nimlib.mixpush.fcm.GmsStatusChecker;
import com.netease.nimlib.mixpush.hw.HWPushProvider;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * The push channels by id: 5 Xiaomi (a click is a MiPushMessage), 6 Huawei, 7 Meizu, 8 FCM
 * (needs Google Play services).
 */
public class PushChannelHandler {
    private static final Map<Integer, PushChannel> CHANNELS = new HashMap<>();

    static {
        // Xiaomi's channel reads the extras of a MiPushMessage as its payload, so a click message
        // of any other type fails the cast.
        CHANNELS.put(5, new PushChannel(5) {
            @Override
            protected Map<String, ?> payload(Object message) {
                return ((MiPushMessage) message).getExtra();
            }
        });
        CHANNELS.put(6, new HWPushProvider(6));
        CHANNELS.put(7, new PushChannel(7));
        // FCM's channel passes the framework check only when the status equals 2; its other checks
        // keep PushChannel's defaults.
        CHANNELS.put(8, new PushChannel(8) {
            @Override
            protected boolean isFrameWorkSupport(Context context) {
                return GmsStatusChecker.getPlayServicesStatus() == 2;
            }
        });
    }

    /** A push was started at init. */
    public static boolean isAvailable() {
        return MixPushState.getInstance().getPushType() != 0;
    }

    public static PushChannel getChannel(int channelId) {
        // An id without an entry, such as 10, gives null.
        return CHANNELS.get(channelId);
    }

    /**
     * getHandler is the same lookup as getChannel.
     */
    public static PushChannel getHandler(int channelId) {
        return getChannel(channelId);
    }
}
