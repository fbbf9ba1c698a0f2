/*
 * Receives Xiaomi push SDK callbacks and routes each one. A notification click whose extras
 * MixPushUtils.isNimMessage accepts goes to the channel handler registered under 5. Every other
 * click, and every other callback, goes to the app's MiPushMessageReceiver from
 * PushReceiverProvider, and is dropped when none is provided. A "register" result first gives the
 * handler a token and then goes to the app receiver. No state is kept, and each callback looks up
 * the receiver again.
 */
package com.netease.nimlib.mixpush.mi;

import android.content.Context;

import com.netease.nimlib.mixpush.MixPushUtils;
import com.netease.nimlib.mixpush.channel.PushChannelHandler;
import com.netease.nimlib.mixpush.receiver.PushReceiverProvider;
import com.netease.nimlib.sdk.mixpush.MiPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * 小米推送接收器
 */
public final class MiPushReceiver extends PushMessageReceiver {

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        // Only the message's extra map decides whether the click is handled internally.
        boolean isNIMMessage = MixPushUtils.isNimMessage(miPushMessage.getExtra());
        if (isNIMMessage) {
            // Clicks recognized here are not passed to the app receiver.
            PushChannelHandler.getHandler(5).onNotificationClick(context, miPushMessage);
        } else {
            MiPushMessageReceiver commander = PushReceiverProvider.getMiPushReceiver(context);
            if (commander != null) {
                commander.onNotificationMessageClicked(context, miPushMessage);
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Only the first argument is used; a null or empty list gives null, e.g. ["t1", "x"]
        // yields "t1".
        String cmdArg = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        long resultCode = message.getResultCode();

        // Results for any other command are ignored here; command outcomes reach the app through
        // onCommandResult instead.
        if ("register".equals(command)) {
            // A nonzero result code yields a null token, so the handler is still told of a failed
            // registration; e.g. code 0 with ["t1"] passes "t1", code 70000001 passes null.
            String token = (resultCode == 0L ? cmdArg : null);
            PushChannelHandler.getHandler(5).onToken(token);

            // The app receiver gets the untouched message, including failures.
            MiPushMessageReceiver commander = PushReceiverProvider.getMiPushReceiver(context);
            if (commander != null) {
                commander.onReceiveRegisterResult(context, message);
            }
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        // Forwarded unchanged with no filtering by command or result.
        MiPushMessageReceiver commander = PushReceiverProvider.getMiPushReceiver(context);
        if (commander != null) {
            commander.onCommandResult(context, message);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        MiPushMessageReceiver commander = PushReceiverProvider.getMiPushReceiver(context);
        if (commander != null) {
            commander.onNotificationMessageArrived(context, message);
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        MiPushMessageReceiver commander = PushReceiverProvider.getMiPushReceiver(context);
        if (commander != null) {
            commander.onReceivePassThroughMessage(context, message);
        }
    }
}
