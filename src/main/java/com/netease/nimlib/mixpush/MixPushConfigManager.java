package com.netease.nimlib.mixpush;

import com.netease.nimlib.mixpush.model.MixPushConfig;

/**
 * Keeps the mix push settings NIMClient.init was given; null when mix push is off.
 */
public class MixPushConfigManager {
    private static volatile MixPushConfig config;

    public static void init(MixPushConfig config) {
        MixPushConfigManager.config = config;
    }

    public static MixPushConfig getConfig() {
        return config;
    }
}
