/*
 * Holds the UI kit's process-wide state in static fields: the application context, the app key and
 * the session manager. init must run before getContext or getSession return anything other than
 * null. It also hands the user info provider to the IM holder, which getUserInfoProvider reads
 * back. The app key is set separately and stays null until setAppKey is called.
 */
package com.qiyukf.unicorn.ysfkit.uikit;

import android.content.Context;

import com.netease.nimlib.UserInfoProviderHolder;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;
import com.qiyukf.unicorn.ysfkit.uikit.session.SessionManager;
import com.qiyukf.unicorn.ysfkit.uikit.session.viewholder.BaseViewHolder;
import com.qiyukf.unicorn.ysfkit.uikit.session.viewholder.ViewHolderRegistry;

/**
 * uikit组件统一管理
 */
public final class UiKit {

    private static Context context;

    private static String appKey;

    private static SessionManager session;

    public static void init(Context ctx, UserInfoProvider provider) {
        // Only the application context is kept, so an Activity passed in is not held beyond its
        // own lifetime.
        context = ctx.getApplicationContext();
        // 将应用提供的用户信息注册到IM
        UserInfoProviderHolder.setUserInfoProvider(provider);
        ContextInitializer.init(ctx);
        // Each call to init replaces any earlier session with a new, empty manager.
        session = new SessionManager();
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static UserInfoProvider getUserInfoProvider() {
        return UserInfoProviderHolder.getUserInfoProvider();
    }

    public static void registerViewHolder(Class<? extends MsgAttachment> attach, Class<? extends BaseViewHolder> holder) {
        ViewHolderRegistry.register(attach, holder);
    }

    public static void setAppKey(String appKey) {
        UiKit.appKey = appKey;
    }

    public static SessionManager getSession() {
        return session;
    }
}
