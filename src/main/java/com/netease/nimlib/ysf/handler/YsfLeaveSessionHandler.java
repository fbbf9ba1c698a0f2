/*
 * Handles the reply to leaving a YSF session. It logs the session id with the result code, then
 * completes the pending call with that session id, whatever the result code is.
 */
package com.netease.nimlib.ysf.handler;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.ysf.response.YsfLeaveSessionResponse;

/**
 * Completes leaving a YSF session with the session left.
 */
public class YsfLeaveSessionHandler extends ResponseHandler {
    @Override
    public void handle(Response response) {
        YsfLeaveSessionResponse leave = (YsfLeaveSessionResponse) response;
        NimLogger.info("YSF", "leave session " + leave.getSessionId() + ": " + response.getResCode());
        notifyResult(response, leave.getSessionId());
    }
}
