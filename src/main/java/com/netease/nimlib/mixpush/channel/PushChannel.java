package com.netease.nimlib.mixpush.channel;

import android.content.Context;

import com.netease.nimlib.mixpush.MixPushState;

import java.util.Map;

/**
 * One vendor's push channel: whether the device and the app can use it, and what its vendor
 * delivers, handed on to MixPushState. A channel with no check of its own passes it.
 */
public class PushChannel {
    private final int channelId;

    public PushChannel(int channelId) {
        this.channelId = channelId;
    }

    /** The device's system runs this vendor's push. */
    protected boolean isFrameWorkSupport(Context context) {
        return true;
    }

    /** The vendor's push SDK is in the app. */
    protected boolean isPushSDKFinder() {
        return true;
    }

    /** The app's manifest declares what the vendor's push needs. */
    protected boolean isManifestConfig(Context context) {
        return true;
    }

    public boolean isSupport(Context context) {
        return isFrameWorkSupport(context) && isPushSDKFinder() && isManifestConfig(context);
    }

    /** The vendor's token; null or empty when its register failed. */
    public void onToken(String token) {
        MixPushState.getInstance().onToken(channelId, token);
    }

    /** A click on one of the SDK's notifications, as the vendor's message. */
    public void onNotificationClick(Context context, Object message) {
        MixPushState.getInstance().onNotificationClick(context, payload(message));
    }

    /** The notification's fields in the vendor's message. */
    @SuppressWarnings("unchecked")
    protected Map<String, ?> payload(Object message) {
        return (Map<String, ?>) message;
    }
}
