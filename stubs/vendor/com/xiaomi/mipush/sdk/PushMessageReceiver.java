package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Stand-in for the Xiaomi push SDK's receiver base: the Xiaomi push service's broadcast carries
 * the message under EXTRA_MESSAGE (a command result, or a message with its EXTRA_TYPE) and is
 * handed to the callback for it; each callback does nothing until a subclass overrides it.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String EXTRA_MESSAGE = "key_message";
    public static final String EXTRA_TYPE = "message_type";
    public static final int TYPE_CLICKED = 1;
    public static final int TYPE_ARRIVED = 2;
    public static final int TYPE_PASS_THROUGH = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message instanceof MiPushCommandMessage) {
            MiPushCommandMessage command = (MiPushCommandMessage) message;
            if ("register".equals(command.getCommand())) {
                onReceiveRegisterResult(context, command);
            }
            onCommandResult(context, command);
        } else if (message instanceof MiPushMessage) {
            int type = intent.getIntExtra(EXTRA_TYPE, TYPE_PASS_THROUGH);
            if (type == TYPE_CLICKED) {
                onNotificationMessageClicked(context, (MiPushMessage) message);
            } else if (type == TYPE_ARRIVED) {
                onNotificationMessageArrived(context, (MiPushMessage) message);
            } else {
                onReceivePassThroughMessage(context, (MiPushMessage) message);
            }
        }
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }
}
