package com.netease.nimlib.sdk.mixpush;

/**
 * The mix push service, from NIMClient.getService: mix push runs on its own from the
 * SDKOptions' mixPushConfig.
 */
public interface MixPushService {
}
