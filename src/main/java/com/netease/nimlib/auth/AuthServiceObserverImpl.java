/*
 * Passes online status observers and their register flag to AuthManager's shared list, which is
 * notified on each status change AuthManager makes.
 */
package com.netease.nimlib.auth;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.service.AbstractService;

public class AuthServiceObserverImpl extends AbstractService implements AuthServiceObserver {
    @Override
    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        AuthManager.STATUS_OBSERVERS.register(observer, register);
    }
}
