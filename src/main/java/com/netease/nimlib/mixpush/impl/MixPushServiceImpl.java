package com.netease.nimlib.mixpush.impl;

import com.netease.nimlib.sdk.mixpush.MixPushService;
import com.netease.nimlib.service.AbstractService;

/**
 * The mix push service that NIMClient.getService hands out.
 */
public class MixPushServiceImpl extends AbstractService implements MixPushService {
}
