package com.netease.nimlib.auth;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * Login on a new link (service 2, command 2): the app key, the account and its token. The reply
 * (LoginResponse) is 200 with the login's turn servers, 302 (account or token refused) or 403
 * (app key refused).
 */
public class LoginRequest extends Request {
    private final String appKey;
    private final String account;
    private final String token;

    public LoginRequest(String appKey, String account, String token) {
        this.appKey = appKey;
        this.account = account;
        this.token = token;
    }

    @Override
    public byte getServiceId() {
        return AuthManager.SERVICE_ID;
    }

    @Override
    public byte getCommandId() {
        return 2;
    }

    @Override
    public Packer packRequest() {
        return new Packer().putString(appKey).putString(account).putString(token);
    }
}
