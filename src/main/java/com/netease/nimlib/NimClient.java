package com.netease.nimlib;

import android.content.Context;

import com.netease.nimlib.app.AppForegroundWatcherCompat;
import com.netease.nimlib.auth.AuthManager;
import com.netease.nimlib.avchat.LbsTurnDetector;
import com.netease.nimlib.plugin.PluginManager;
import com.netease.nimlib.sdk.LoginInfo;
import com.netease.nimlib.sdk.SDKOptions;

/**
 * What the SDK runs with, as NIMClient.init set it: the application context, the options and
 * the account it logs in with.
 */
public class NimClient {
    private static Context context;
    private static SDKOptions options = new SDKOptions();
    private static String account;

    /**
     * Closes the link of an earlier init, keeps the new settings, loads the plugins, starts
     * watching the app's foreground and the turn detection that follows each login, and logs in
     * when info is given.
     */
    public static void init(Context context, LoginInfo info, SDKOptions options) {
        AuthManager.reset();
        NimClient.context = context.getApplicationContext();
        NimClient.options = options == null ? new SDKOptions() : options;
        NimClient.account = info == null ? null : info.getAccount();
        PluginManager.load(NimClient.context);
        AppForegroundWatcherCompat.init(NimClient.context);
        LbsTurnDetector.getInstance().registerOnlineObserver();
        if (info != null) {
            AuthManager.login(info);
        }
    }

    public static Context getContext() {
        return context;
    }

    public static SDKOptions getOptions() {
        return options;
    }

    public static String getAppKey() {
        return options.appKey;
    }

    public static String getAccount() {
        return account;
    }
}
