package com.netease.nimlib;

import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

/**
 * Holds the user info provider that the app hands to the SDK (the IM core's own obfuscated name,
 * as the UI kit calls it).
 */
public class c_2 {

    private static UserInfoProvider userInfoProvider;

    public static void a(UserInfoProvider provider) {
        userInfoProvider = provider;
    }

    public static UserInfoProvider C() {
        return userInfoProvider;
    }
}
