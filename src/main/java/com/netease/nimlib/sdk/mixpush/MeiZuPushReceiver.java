package com.netease.nimlib.sdk.mixpush;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;

/**
 * The app's Meizu push receiver: the SDK's own receiver hands it every callback, the register
 * status after the SDK took the token, and the clicks of notifications that aren't the SDK's.
 * Declare the subclass as a receiver in the app's manifest.
 */
public class MeiZuPushReceiver extends MzPushMessageReceiver {
}
