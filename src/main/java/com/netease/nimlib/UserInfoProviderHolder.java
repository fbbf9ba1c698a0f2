package com.netease.nimlib;

import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

/**
 * Holds the user info provider that the app hands to the SDK.
 */
public class UserInfoProviderHolder {

    private static UserInfoProvider userInfoProvider;

    public static void setUserInfoProvider(UserInfoProvider provider) {
        userInfoProvider = provider;
    }

    public static UserInfoProvider getUserInfoProvider() {
        return userInfoProvider;
    }
}
