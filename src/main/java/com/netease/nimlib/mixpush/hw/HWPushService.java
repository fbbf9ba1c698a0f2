/*
 * Receives Huawei HMS push callbacks, logs each one and forwards it to an HWPushMessageService
 * delegate found among the app's own services. A new token goes to push channel 6 before the
 * delegate. searchService finds the delegate lazily. It prefers a service declared for the NIM
 * action, falls back to one declared for the Huawei action, and keeps the result in static fields
 * so the lookup is not repeated. When no delegate is found, callbacks are only logged.
 */
package com.netease.nimlib.mixpush.hw;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.netease.nimlib.NimClient;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.channel.PushChannelHandler;
import com.netease.nimlib.sdk.mixpush.HWPushMessageService;

import java.util.List;

/**
 * 华为推送服务助手
 */
public class HWPushService extends HmsMessageService {

    private static final String TAG = "HWPushService";

    /**
     * Set once a lookup has started, so a lookup that found nothing is not retried; a null context
     * returns before this is set.
     */
    public static boolean alreadySearch;
    /**
     * Cached handler that searchService checks first; being public and static, a value assigned
     * here is used without any package lookup.
     */
    public static HWPushMessageService delegate;

    @Override
    public void onNewToken(String token) {
        NimLogger.mixPush("HWPushService onNewToken");
        // Channel 6 receives the token whether or not a delegate exists, and before the delegate
        // does.
        PushChannelHandler.getChannel(6).onToken(token);

        HWPushMessageService service = searchService(NimClient.getContext());
        if (service != null) {
            service.onNewToken(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        NimLogger.mixPush("HWPushService onMessageReceived");

        HWPushMessageService service = searchService(NimClient.getContext());
        if (service != null) {
            service.onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        NimLogger.mixPush("HWPushService onMessageSent");

        HWPushMessageService service = searchService(NimClient.getContext());
        if (service != null) {
            service.onMessageSent(msgId);
        }
    }

    @Override
    public void onDeletedMessages() {
        NimLogger.mixPush("HWPushService onDeletedMessages");
        HWPushMessageService service = searchService(NimClient.getContext());
        if (service != null) {
            service.onDeletedMessages();
        }
    }

    @Override
    public void onSendError(String s, Exception e) {
        NimLogger.mixPush("HWPushService onSendError");
        HWPushMessageService service = searchService(NimClient.getContext());
        if (service != null) {
            service.onSendError(s, e);
        }
    }

    /**
     * 查找推送处理服务
     */
    public static HWPushMessageService searchService(Context context) {
        // A cached delegate is returned even with a null context; the null-context return comes
        // before alreadySearch is set, so a later call with a context can still search.
        if (delegate != null) {
            return delegate;
        }
        if (context == null) {
            return null;
        }
        if (alreadySearch) {
            return null;
        }
        alreadySearch = true;
        // 先找用户定制的
        HWPushMessageService messageService = queryIntentService("com.netease.nimlib.mixpush.hw.action.MESSAGING_EVENT", context);
        // 定制不存在再找SDK内部的
        if (messageService == null) {
            messageService = queryIntentService("com.huawei.push.action.MESSAGING_EVENT", context);
        }
        // Storing a null result here, together with alreadySearch, makes later calls return null
        // without querying again.
        delegate = messageService;
        return messageService;
    }

    private static HWPushMessageService queryIntentService(String action, Context context) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        PackageManager pm = context.getPackageManager();
        try {
            // Only services in this app's package are considered; the first whose class is
            // HWPushMessageService or a subclass is created through its no-argument constructor.
            List<ResolveInfo> services = pm.queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);
            if (services == null) {
                return null;
            }
            for (ResolveInfo service : services) {
                if (service.serviceInfo == null) {
                    continue;
                }

                // 查找当前应用中的
                if (!service.serviceInfo.packageName.equals(context.getPackageName())) {
                    continue;
                }

                // 继承HWPushMessageService的
                if (HWPushMessageService.class.isAssignableFrom(Class.forName(service.serviceInfo.name))) {
                    Class<?> serviceClass = Class.forName(service.serviceInfo.name);
                    return (HWPushMessageService) serviceClass.newInstance();
                }
            }
        } catch (Exception m) {
            m.printStackTrace();
            return null;
        }
        return null;
    }
}
