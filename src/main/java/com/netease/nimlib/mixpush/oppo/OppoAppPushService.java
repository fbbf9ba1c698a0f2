/*
 * Receives data messages through DataMessageCallbackService and routes each one by its JSON
 * payload. processMessage first lets the superclass handle the message, then parses the string
 * from e() into a flat key/value map. A "nim" field equal to "1" sends that map to the mix push
 * handler registered under 10 as a notification click. Anything else goes to an app-defined
 * OppoAppPushMessageService, which searchService finds and caches in the static fields that every
 * instance of this service shares.
 */
package com.netease.nimlib.mixpush.oppo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.heytap.msp.push.b.b;
import com.heytap.msp.push.service.DataMessageCallbackService;
import com.netease.nimlib.mixpush.platform.PushChannelHandler;
import com.netease.nimlib.sdk.mixpush.OppoAppPushMessageService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Oppo 第三方(APP)消息服务。
 */

public class OppoAppPushService extends DataMessageCallbackService {

    /**
     * Set before the package query runs, so while it stays true no further search happens, even
     * when the first search found nothing or threw.
     */
    public static boolean alreadySearch;
    public static OppoAppPushMessageService delegate;


    @Override
    public void processMessage(Context context, b appMessage) {

        super.processMessage(context, appMessage);


        // An empty or null payload leaves push as "" and the map empty, so the message takes the
        // delegate path.
        String data = appMessage.e();
        String push = "";
        //parse data
        Map<String, Object> each = new HashMap<>();
        try {
            JSONObject jsonObject = TextUtils.isEmpty(data) ? null : new JSONObject(data);

            if (jsonObject != null) {
                // getString throws when "nim" is absent, which skips the key loop; the map stays
                // empty, push stays "", and the message goes to the delegate.
                push = jsonObject.getString("nim");

                Iterator<String> it = jsonObject.keys();
                String key = "";

                while (it.hasNext()) {

                    key = it.next();
                    // Every top-level field, "nim" included, is stored under its own key as a
                    // string.
                    each.put(key, jsonObject.getString(key));

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Only the exact string "1" selects the notification path; for example a payload with
        // "nim":"0" is forwarded to the delegate.
        if (TextUtils.equals(push, "1")) {
            //服务器推送过来的通知
            PushChannelHandler.getMixPush(10).onNotificationClick(context, each);

        } else {

            OppoAppPushMessageService appPushService = searchService(context);
            if (appPushService != null) {
                appPushService.processMessage(context, appMessage);
            }
        }
    }

    /*
        获取用户的自定义实现类
        自动搜索应用内注册的第一个实现OppoAppPushMessageService的service实例
     */
    private OppoAppPushMessageService searchService(Context context) {

        // A delegate already set, whether found earlier or assigned directly to the public field,
        // is returned without searching.
        if (delegate != null) return delegate;

        // Returning here happens before alreadySearch is set, so a later call that has a context
        // can still search.
        if (context == null) return null;

        // A search already ran and found nothing, so null is returned without querying again.
        if (alreadySearch) return null;

        alreadySearch = true;

        // The intent is pinned to the app's own package, and the loop below also checks each
        // result's package name.
        Intent intent = new Intent("com.heytap.mcs.action.RECEIVE_MCS_MESSAGE");
        intent.setPackage(context.getPackageName());

        PackageManager pm = context.getPackageManager();

        try {
            List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, PackageManager.GET_SIGNATURES);

            if (resolveInfos != null) {

                for (ResolveInfo resolveInfo : resolveInfos) {

                    if (resolveInfo.serviceInfo != null && resolveInfo.serviceInfo.packageName.equals(context.getPackageName())) {

                        // If the declared class can't be loaded or built, the catch below ends the
                        // whole search with delegate still null.
                        if (OppoAppPushMessageService.class.isAssignableFrom(Class.forName(resolveInfo.serviceInfo.name))) {

                            // The first match is built with its no-argument constructor and kept
                            // in delegate, so later messages reuse the same instance.
                            delegate = (OppoAppPushMessageService) Class.forName(resolveInfo.serviceInfo.name).newInstance();
                            break;
                        }
                    }

                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        // Null when no matching service extending OppoAppPushMessageService was found.
        return delegate;
    }
}
