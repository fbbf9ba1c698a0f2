package com.netease.nimlib.sdk.mixpush;

import com.heytap.msp.push.service.DataMessageCallbackService;

/**
 * The app's OPPO push service: the SDK's own service hands it the messages that aren't the
 * SDK's. Declare the subclass as a service for the action
 * com.heytap.mcs.action.RECEIVE_MCS_MESSAGE in the app's manifest.
 */
public class OppoAppPushMessageService extends DataMessageCallbackService {
}
