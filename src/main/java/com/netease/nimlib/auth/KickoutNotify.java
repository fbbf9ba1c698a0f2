package com.netease.nimlib.auth;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;

/**
 * The server ends this link's login: reason 1, the account logged in on another client; 2,
 * another client of the account kicked this one.
 */
@ResponseID(service = AuthManager.SERVICE_ID, command = {5})
public class KickoutNotify extends Response {
    private int reason;

    @Override
    public void unpackBody(Unpack unpack) {
        reason = unpack.popInt();
    }

    public int getReason() {
        return reason;
    }
}
