/*
 * On a KickoutNotify, reason 2 ends the login as KICK_BY_OTHER_CLIENT and any other reason as
 * KICKOUT, closing the link if the status changed.
 */
package com.netease.nimlib.auth;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.sdk.StatusCode;

public class KickoutHandler extends ResponseHandler {
    @Override
    public void handle(Response response) {
        int reason = ((KickoutNotify) response).getReason();
        AuthManager.end(reason == 2 ? StatusCode.KICK_BY_OTHER_CLIENT : StatusCode.KICKOUT);
    }
}
