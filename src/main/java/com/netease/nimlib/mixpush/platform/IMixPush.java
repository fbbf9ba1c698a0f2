package com.netease.nimlib.mixpush.platform;

import android.content.Context;

/**
 * A vendor push that registers with its vendor itself (OPPO), under the platform names.
 */
public interface IMixPush {
    /** Registers the app with the vendor, by the app's key and secret there. */
    void register(Context context, String channelType, String appKey, String appSecret);

    void onToken(String token);

    void onNotificationClick(Context context, Object message);

    boolean clearNotification(Context context);
}
