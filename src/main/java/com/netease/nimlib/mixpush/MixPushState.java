package com.netease.nimlib.mixpush;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.nimlib.biz.RequestDispatcher;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.model.MixPushConfig;
import com.netease.nimlib.mixpush.packet.MixPushRegisterPacket;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;

import java.util.Map;

/**
 * The vendor push started at init, and where both channel families hand on what their vendor
 * delivers: its token goes to the IM server, a click on one of the SDK's notifications opens the
 * app.
 */
public class MixPushState implements Observer<StatusCode> {
    private static final MixPushState INSTANCE = new MixPushState();

    private volatile int pushType;
    /** whether the login has succeeded; a token that comes before waits in the config for it */
    private boolean logined;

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
     * Keeps the started push's token in the config and sends it to the IM server, with the
     * config's certificate name, now if logged in, else when the login succeeds. A failed
     * register (no token) or another push's token sends nothing.
     */
    public synchronized void onToken(int pushType, String token) {
        MixPushConfig config = MixPushConfigManager.getConfig();
        if (pushType != this.pushType || config == null || TextUtils.isEmpty(token)) {
            NimLogger.mixPush("token of push " + pushType + " not sent, started push " + this.pushType);
            return;
        }
        config.setToken(token);
        if (logined) {
            RequestDispatcher.getInstance().send(new MixPushRegisterPacket(config));
        }
    }

    /**
     * The login status: once logged in, the config's token, if the started push has one, is sent.
     */
    @Override
    public synchronized void onEvent(StatusCode status) {
        logined = status == StatusCode.LOGINED;
        MixPushConfig config = MixPushConfigManager.getConfig();
        if (logined && pushType != 0 && config != null && !TextUtils.isEmpty(config.getToken())) {
            RequestDispatcher.getInstance().send(new MixPushRegisterPacket(config));
        }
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
