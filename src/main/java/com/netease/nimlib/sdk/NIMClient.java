package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.plugin.PluginManager;

/**
 * The IM SDK's entry.
 */
public class NIMClient {
    /**
     * Starts the SDK, on the main thread (Application.onCreate): keeps the context and options,
     * loads the plugins and, with a LoginInfo, logs in over the link to options.linkAddress; the
     * login status reaches AuthServiceObserver.observeOnlineStatus. A later call starts over.
     */
    public static void init(Context context, LoginInfo info, SDKOptions options) {
        NimClient.init(context, info, options);
    }

    /**
     * The SDK's implementation of a service interface, or null when no part in the build offers
     * it.
     */
    public static <T> T getService(Class<T> clazz) {
        return PluginManager.getService(clazz);
    }
}
