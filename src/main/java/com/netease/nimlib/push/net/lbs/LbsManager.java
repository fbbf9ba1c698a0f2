package com.netease.nimlib.push.net.lbs;

import com.netease.nimlib.auth.LoginResponse;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;

/**
 * What the server's load balancing assigns this login: the turn servers its calls may go
 * through, as the login reply lists them.
 */
public class LbsManager extends ResponseHandler {
    private static final LbsManager INSTANCE = new LbsManager();

    private volatile String[] turnAddresses;

    public static LbsManager getInstance() {
        return INSTANCE;
    }

    /** "host:port" each; null before the first login. */
    public String[] getTurnAddresses() {
        return turnAddresses;
    }

    @Override
    public void handle(Response response) {
        if (response.isSuccess()) {
            turnAddresses = ((LoginResponse) response).getTurnAddresses();
        }
    }
}
