package com.netease.nimlib.auth;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;

/**
 * The reply to a LoginRequest; when it is 200 its body lists the turn servers assigned to the
 * login: their count, then each "host:port".
 */
@ResponseID(service = AuthManager.SERVICE_ID, command = {2})
public class LoginResponse extends Response {
    private String[] turnAddresses;

    @Override
    public void unpackBody(Unpack unpack) {
        turnAddresses = new String[unpack.popInt()];
        for (int i = 0; i < turnAddresses.length; i++) {
            turnAddresses[i] = unpack.popString();
        }
    }

    public String[] getTurnAddresses() {
        return turnAddresses;
    }
}
