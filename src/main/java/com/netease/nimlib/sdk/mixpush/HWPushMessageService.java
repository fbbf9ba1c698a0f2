package com.netease.nimlib.sdk.mixpush;

import com.huawei.hms.push.HmsMessageService;

/**
 * The app's Huawei push service: the SDK's own service hands it every callback, the new token
 * after the SDK took it. Declare the subclass as a service for the action
 * com.netease.nimlib.mixpush.hw.action.MESSAGING_EVENT in the app's manifest.
 */
public class HWPushMessageService extends HmsMessageService {
}
