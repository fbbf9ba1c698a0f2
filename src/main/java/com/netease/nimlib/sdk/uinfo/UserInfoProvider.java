package com.netease.nimlib.sdk.uinfo;

/**
 * Supplies the app's user information to the SDK's UI.
 */
public interface UserInfoProvider {
}
