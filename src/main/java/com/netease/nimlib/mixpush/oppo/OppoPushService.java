/*
 * Receives data messages in compatibility mode through CompatibleDataMessageCallbackService, with
 * the same routing as the app push service but its own delegate type and intent action. After the
 * superclass sees the message, the payload from e() is flattened into a map. A "nim" value of "1"
 * makes it a notification click for the handler under 10, and any other payload goes to an
 * app-defined OppoPushMessageService. searchService finds that class once and keeps it in the
 * static fields shared by every instance.
 */
package com.netease.nimlib.mixpush.oppo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.heytap.msp.push.b.b;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;
import com.netease.nimlib.mixpush.platform.PushChannelHandler;
import com.netease.nimlib.sdk.mixpush.OppoPushMessageService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支持OPPO兼容模式推送接收服务。
 */

public class OppoPushService extends CompatibleDataMessageCallbackService {

    /**
     * Marked before querying, so a search that found nothing or threw is not repeated while this
     * stays true.
     */
    public static boolean alreadySearch;
    public static OppoPushMessageService delegate;

    @Override
    public void processMessage(Context context, b appMessage) {
        // The superclass runs first, whichever route the payload takes below.
        super.processMessage(context, appMessage);

        String data = appMessage.e();
        String push = "";
        //parse data
        Map<String, Object> each = new HashMap<>();
        try {
            JSONObject jsonObject = TextUtils.isEmpty(data) ? null : new JSONObject(data);

            if (jsonObject != null) {
                // A missing "nim" field throws here, so no keys are copied and the message is
                // forwarded to the delegate with push still "".
                push = jsonObject.getString("nim");

                Iterator<String> it = jsonObject.keys();
                String key = "";

                while (it.hasNext()) {

                    key = it.next();
                    each.put(key, jsonObject.getString(key));

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Only the exact string "1" matches; any other value, or none, falls through to the
        // delegate.
        if (TextUtils.equals(push, "1")) {
            //服务器推送过来的通知
            PushChannelHandler.getMixPush(10).onNotificationClick(context, each);

        } else {

            OppoPushMessageService appPushService = searchService(context);
            if (appPushService != null) {
                appPushService.processMessage(context, appMessage);
            }
        }
    }

    /*
        获取用户的自定义实现类
        此种方式使用与用户继承OppoPushMessageService的场景
        自动搜索应用内注册的第一个实现OppoPushMessageService的service实例
     */
    private OppoPushMessageService searchService(Context context) {
        // A cached or directly assigned delegate short-circuits the search.
        if (delegate != null) return delegate;

        // No flag is set on this path, so a later call with a real context can still search.
        if (context == null) return null;

        if (alreadySearch) return null;

        alreadySearch = true;

        // The query asks only this app's package for services handling this action.
        Intent intent = new Intent("com.coloros.mcs.action.RECEIVE_MCS_MESSAGE");
        intent.setPackage(context.getPackageName());

        PackageManager pm = context.getPackageManager();
        try {
            List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, PackageManager.GET_SIGNATURES);

            if (resolveInfos != null) {

                for (ResolveInfo resolveInfo : resolveInfos) {

                    if (resolveInfo.serviceInfo != null && resolveInfo.serviceInfo.packageName.equals(context.getPackageName())) {

                        // The first service whose class extends OppoPushMessageService wins; later
                        // matches are ignored because of the break.
                        if (OppoPushMessageService.class.isAssignableFrom(Class.forName(resolveInfo.serviceInfo.name))) {
                            delegate = (OppoPushMessageService) Class.forName(resolveInfo.serviceInfo.name).newInstance();

                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stays null when no match was found or loading the class failed.
        return delegate;
    }
}
