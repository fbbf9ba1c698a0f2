package com.netease.nimlib.mixpush;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.nimlib.biz.RequestDispatcher;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.model.MixPushConfig;
import com.netease.nimlib.mixpush.packet.MixPushRegisterPacket;

import java.util.Map;

/**
 * The vendor push started at init, and where both channel families hand on what their vendor
 * delivers: its token goes to the IM server, a click on one of the SDK's notifications opens the
 * app.
 */
public class MixPushState {
    private static final MixPushState INSTANCE = new MixPushState();

    private volatile int pushType;

    public static MixPushState getInstance() {
        return INSTANCE;
    }

    /** The push started (a channel id); 0 for none. */
    public int getPushType() {
        return pushType;
    }

    void setPushType(int pushType) {
        this.pushType = pushType;
    }

    /**
     * Sends the started push's token to the IM server, with the config's certificate name. A
     * failed register (no token) or another push's token sends nothing.
     */
    public void onToken(int pushType, String token) {
        MixPushConfig config = MixPushConfigManager.getConfig();
        if (pushType != this.pushType || config == null || TextUtils.isEmpty(token)) {
            NimLogger.mixPush("token of push " + pushType + " not sent, started push " + this.pushType);
            return;
        }
        config.setToken(token);
        RequestDispatcher.getInstance().send(new MixPushRegisterPacket(config));
    }

    /**
     * Opens the app's launch activity with the notification's fields as extras.
     */
    public void onNotificationClick(Context context, Map<String, ?> payload) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            NimLogger.mixPush("no launch activity for a notification click");
            return;
        }
        for (Map.Entry<String, ?> field : payload.entrySet()) {
            intent.putExtra(field.getKey(), String.valueOf(field.getValue()));
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
