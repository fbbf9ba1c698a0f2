/*
 * Handles the push that the customer service ended a YSF session. It only logs the ended session's
 * id and completes no pending call.
 */
package com.netease.nimlib.ysf.handler;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.ysf.response.YsfSessionEndNotify;

/**
 * Takes the customer service's end of a YSF session.
 */
public class YsfSessionEndHandler extends ResponseHandler {
    @Override
    public void handle(Response response) {
        NimLogger.info("YSF", "session " + ((YsfSessionEndNotify) response).getSessionId() + " ended");
    }
}
