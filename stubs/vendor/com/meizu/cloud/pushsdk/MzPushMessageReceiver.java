/*
 * Each broadcast is routed by what EXTRA_MESSAGE holds. A RegisterStatus goes to onRegisterStatus.
 * A MzPushMessage goes by EXTRA_EVENT, with a missing or unknown event taken as arrived. Any other
 * extra, or none, is dropped, and the other callbacks are never called from here.
 */
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import java.io.Serializable;

/**
 * Stand-in for the Meizu push SDK's receiver base: the Meizu push service's broadcast carries a
 * register status, or a notification message with its EXTRA_EVENT, under EXTRA_MESSAGE, and is
 * handed to the callback for it; each callback does nothing until a subclass overrides it.
 */
public abstract class MzPushMessageReceiver extends BroadcastReceiver {
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_EVENT = "event";
    public static final int EVENT_CLICKED = 1;
    public static final int EVENT_ARRIVED = 2;
    public static final int EVENT_DELETED = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message instanceof RegisterStatus) {
            onRegisterStatus(context, (RegisterStatus) message);
        } else if (message instanceof MzPushMessage) {
            int event = intent.getIntExtra(EXTRA_EVENT, EVENT_ARRIVED);
            if (event == EVENT_CLICKED) {
                onNotificationClicked(context, (MzPushMessage) message);
            } else if (event == EVENT_DELETED) {
                onNotificationDeleted(context, (MzPushMessage) message);
            } else {
                onNotificationArrived(context, (MzPushMessage) message);
            }
        }
    }

    public void onRegister(Context context, String pushId) {
    }

    public void onUnRegister(Context context, boolean success) {
    }

    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
    }

    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
    }

    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
    }

    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
    }

    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
    }

    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
    }

    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
    }

    public void onNotificationDeleted(Context context, MzPushMessage mzPushMessage) {
    }

    public void onNotifyMessageArrived(Context context, String message) {
    }

    public void onUpdateNotificationBuilder(PushNotificationBuilder builder) {
    }
}
