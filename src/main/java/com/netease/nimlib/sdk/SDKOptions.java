package com.netease.nimlib.sdk;

import com.netease.nimlib.mixpush.model.MixPushConfig;

/**
 * The settings NIMClient.init starts the SDK with.
 */
public class SDKOptions {
    /** the app's key, sent with each login */
    public String appKey;

    /** the IM server's link address, "host:port" */
    public String linkAddress;

    /** whether read acks of sessions are sent to the server */
    public boolean sessionReadAck;

    public StatusBarNotificationConfig statusBarNotificationConfig;

    /** the vendor push settings; null leaves mix push off */
    public MixPushConfig mixPushConfig;
}
