package com.netease.nimlib.ysf.handler;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.ysf.response.YsfMsgReplyResponse;

/**
 * Takes a YSF message of a session, pushed (YsfMsgReplyNotify) or the reply to one sent, which
 * it completes with the session id.
 */
public class YsfMsgReplyHandler extends ResponseHandler {
    @Override
    public void handle(Response response) {
        YsfMsgReplyResponse reply = (YsfMsgReplyResponse) response;
        NimLogger.info("YSF", "session " + reply.getSessionId() + " message: " + reply.getMessage());
        notifyResult(response, reply.getSessionId());
    }
}
