package com.netease.nimlib.sdk.mixpush;

import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * The app's Xiaomi push receiver: the SDK's own receiver hands it every callback, the register
 * result after the SDK took the token, and the clicks of notifications that aren't the SDK's.
 * Declare the subclass as a receiver in the app's manifest.
 */
public class MiPushMessageReceiver extends PushMessageReceiver {
}
