/*
 * Receives Meizu push SDK callbacks and mostly forwards them unchanged to the app's
 * MeiZuPushReceiver from PushReceiverProvider, skipping the call when none is provided. Two
 * callbacks also feed the channel handler registered under 7. A registration status with a push id
 * supplies the token. A clicked notification whose self-defined JSON content parses into NIM
 * extras is handled by that handler instead of the app. Building a notification applies the SDK's
 * configured small icon before letting the app adjust the builder. No state is shared between
 * callbacks.
 */
package com.netease.nimlib.mixpush.mz;

import android.content.Context;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.netease.nimlib.NimClient;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.MixPushUtils;
import com.netease.nimlib.mixpush.channel.PushChannelHandler;
import com.netease.nimlib.mixpush.receiver.PushReceiverProvider;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.mixpush.MeiZuPushReceiver;
import com.netease.nimlib.util.JsonMapParser;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 魅族推送接收器
 */
public class MZPushReceiver extends MzPushMessageReceiver {

    @Override
    public void onRegister(Context context, String pushId) {
        // Plain pass-through: the SDK's register callback does not update the token;
        // onRegisterStatus does.
        MeiZuPushReceiver commander = PushReceiverProvider.getMeizuReceiver(context);
        if (commander != null) {
            commander.onRegister(context, pushId);
        }
    }

    @Override
    public void onUnRegister(Context context, boolean success) {
        MeiZuPushReceiver commander = PushReceiverProvider.getMeizuReceiver(context);
        if (commander != null) {
            commander.onUnRegister(context, success);
        }
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
        MeiZuPushReceiver commander = PushReceiverProvider.getMeizuReceiver(context);
        if (commander != null) {
            commander.onPushStatus(context, pushSwitchStatus);
        }
    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        // A null status or null push id skips the token update, but the app receiver below is
        // still called, even with a null status.
        if (registerStatus != null && registerStatus.getPushId() != null) {
            PushChannelHandler.getHandler(7).onToken(registerStatus.getPushId());
        }

        MeiZuPushReceiver commander = PushReceiverProvider.getMeizuReceiver(context);

        if (commander != null) {
            commander.onRegisterStatus(context, registerStatus);
        }
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        MeiZuPushReceiver commander = PushReceiverProvider.getMeizuReceiver(context);
        if (commander != null) {
            commander.onUnRegisterStatus(context, unRegisterStatus);
        }
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
        MeiZuPushReceiver commander = PushReceiverProvider.getMeizuReceiver(context);
        if (commander != null) {
            commander.onSubTagsStatus(context, subTagsStatus);
        }
    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
        MeiZuPushReceiver commander = PushReceiverProvider.getMeizuReceiver(context);
        if (commander != null) {
            commander.onSubAliasStatus(context, subAliasStatus);
        }
    }

    //通知的点击事件通知
    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        // The raw content is logged before parsing so malformed payloads can be traced.
        NimLogger.log("MZ onNotificationClicked extra = " + mzPushMessage.getSelfDefineContentString());
        JSONObject json = null;
        // Invalid JSON only prints the stack trace and leaves json null, which is still handed to
        // JsonMapParser.parse.
        try {
            json = new JSONObject(mzPushMessage.getSelfDefineContentString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> extras = JsonMapParser.parse(json);
        // The decision rests on the parsed map, not on the message object.
        boolean isNIMMessage = MixPushUtils.isNimMessage(extras);
        if (isNIMMessage) {
            // The handler receives the parsed extras map, whereas the app receiver below gets the
            // original MzPushMessage.
            PushChannelHandler.getHandler(7).onNotificationClick(context, extras);
        } else {
            MeiZuPushReceiver commander = PushReceiverProvider.getMeizuReceiver(context);
            if (commander != null) {
                commander.onNotificationClicked(context, mzPushMessage);
            }
        }
    }

    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        MeiZuPushReceiver commander = PushReceiverProvider.getMeizuReceiver(context);
        if (commander != null) {
            commander.onNotificationArrived(context, mzPushMessage);
        }
    }

    //通知删除事件通知
    @Override
    public void onNotificationDeleted(Context context, MzPushMessage mzPushMessage) {
        MeiZuPushReceiver commander = PushReceiverProvider.getMeizuReceiver(context);
        if (commander != null) {
            commander.onNotificationDeleted(context, mzPushMessage);
        }
    }

    /**
     * Forwards the raw string payload without inspecting it.
     */
    @Override
    public void onNotifyMessageArrived(Context context, String s) {
        MeiZuPushReceiver commander = PushReceiverProvider.getMeizuReceiver(context);
        if (commander != null) {
            commander.onNotifyMessageArrived(context, s);
        }

    }

    //修改pushNotification的属性，可以设置状态栏图标和Builder对象
    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder builder) {
        // Options come from NimClient because this callback has no Context; an icon id of 0 counts
        // as unset and leaves the builder's icon as it is.
        StatusBarNotificationConfig sbnConfig = NimClient.getOptions().statusBarNotificationConfig;
        if (sbnConfig != null && sbnConfig.notificationSmallIconId != 0) {
            builder.setStatusBarIcon(sbnConfig.notificationSmallIconId);
        }

        // The SDK icon is set first, so the app receiver runs last and can override it.
        MeiZuPushReceiver commander = PushReceiverProvider.getMeizuReceiver(NimClient.getContext());
        if (commander != null) {
            commander.onUpdateNotificationBuilder(builder);
        }
    }
}
