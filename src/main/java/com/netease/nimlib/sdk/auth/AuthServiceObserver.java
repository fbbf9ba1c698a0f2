package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;

/**
 * Login events, from NIMClient.getService(AuthServiceObserver.class).
 */
public interface AuthServiceObserver {
    /**
     * Each later change of the login status reaches the observer, on the main thread.
     *
     * @param register true to add the observer, false to remove it
     */
    void observeOnlineStatus(Observer<StatusCode> observer, boolean register);
}
