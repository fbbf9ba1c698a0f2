package com.netease.nimlib.mixpush;

import android.content.Context;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.channel.PushChannel;
import com.netease.nimlib.mixpush.channel.PushChannelHandler;
import com.netease.nimlib.mixpush.model.MixPushConfig;
import com.netease.nimlib.mixpush.platform.IMixPush;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;

/**
 * Starts the configured vendor push: a push that registers itself (OPPO) is asked to register;
 * a channel whose token the vendor hands over on its own is started when the device supports it.
 * The token goes to the IM server once the login succeeds.
 */
public class MixPushManager {
    public static void initPush() {
        MixPushConfig config = MixPushConfigManager.getConfig();
        MixPushState state = MixPushState.getInstance();
        state.setPushType(0);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(state, true);
        if (config == null) {
            return;
        }
        Context context = NimClient.getContext();
        IMixPush push = com.netease.nimlib.mixpush.platform.PushChannelHandler.getMixPush(config.pushType);
        PushChannel channel = PushChannelHandler.getChannel(config.pushType);
        if (push != null) {
            state.setPushType(config.pushType);
            push.register(context, String.valueOf(config.pushType), config.appKey, config.appSecret);
        } else if (channel != null && channel.isSupport(context)) {
            state.setPushType(config.pushType);
        } else {
            NimLogger.mixPush("push " + config.pushType + " is not supported on this device");
        }
    }
}
