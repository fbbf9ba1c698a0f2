/*
 * Registers with the com.heytap push SDK and reports the resulting token to PushChannelHandler
 * under 10. register resets the attempt counter, then either starts doRegister or, when a_2.a()
 * returns false, reports an empty token at once. The registration callback reports the token on
 * state 0 and an empty token on 11 or 14. On -1 or 13 it calls doRegister again, with each attempt
 * counting toward INIT_MAX_TIMES. Notification clicks arrive from the receiving services as a map
 * and are passed on with the shared MixPushState.
 */
package com.netease.nimlib.mixpush.oppo;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.MixPushState;
import com.netease.nimlib.mixpush.platform.IMixPush;
import com.netease.nimlib.mixpush.platform.PushChannelHandler;

import java.util.Map;

public class OppoPush implements IMixPush {
    public static final int INIT_MAX_TIMES = 3;
    /**
     * Static, so shared by all instances; register sets it back to 0, giving each register call a
     * fresh budget of attempts.
     */
    public static int initCount;


    @Override
    public void register(final Context context, String channelType, final String appKey, final String appSecret) {

        NimLogger.logMixPush("oppo push start register");

        initCount = 0;
        if (com.heytap.msp.push.a_2.a()) {
            doRegister(context, appKey, appSecret);
        } else {
            onToken("");
        }

    }

    private void doRegister(final Context context, final String appKey, final String appSecret) {

        // The count rises before the limit check: with INIT_MAX_TIMES at 3, attempts 1 to 3 run,
        // and a fourth call raises initCount to 4 and returns, so no token is reported.
        initCount++;

        if (initCount > INIT_MAX_TIMES) return;

        try {

            com.heytap.msp.push.a_2.a(context, appKey, appSecret, new com.heytap.msp.push.a.a_2() {
                @Override
                public void onRegister(int state, String registerId) {

                    NimLogger.logMixPush(String.format("oppo push on register, state=%s, registerId(token)=%s", state, registerId));

                    // Any state not handled below, and state 0 with an empty registerId, reports
                    // nothing.
                    if (state == 11 || state == 14) {
                        onToken("");
                    } else if (state == -1 || state == 13) {
                        // 重新尝试注册，次数受 INIT_MAX_TIMES 限制
                        doRegister(context, appKey, appSecret);
                    } else if (state == 0) {
                        if (!TextUtils.isEmpty(registerId)) {
                            onToken(registerId);
                        }
                    }


                }

                @Override
                public void onGetNotificationStatus(int code, int status) {

                }

                @Override
                public void onGetPushStatus(int code, int status) {

                }

                @Override
                public void onSetPushTime(int code, String time) {

                }

                @Override
                public void onUnRegister(int code) {

                }
            });
            com.heytap.msp.push.a_2.b();
        } catch (Throwable throwable) {
            // A failure while registering is only printed, and no token is reported for that
            // attempt.
            throwable.printStackTrace();
        }
    }

    @Override
    public void onToken(final String token) {
        NimLogger.logMixPush("oppo push on token:" + token);

        PushChannelHandler.onToken(10, token);
    }

    @Override
    public void onNotificationClick(Context context, Object message) {

        NimLogger.logMixPush("oppo push on onNotificationClick");

        // message must be a Map; the receiving services pass the HashMap built from the push
        // payload.
        PushChannelHandler.onNotificationClick(context, (Map) message, MixPushState.getInstance());
    }

    @Override
    public boolean clearNotification(Context context) {
        // Nothing is cleared, and false is returned on every call.
        return false;
    }
}
