/*
 * Handles a YSF sync reply. It logs the new timetag and the message count, then completes the
 * pending sync with the messages.
 */
package com.netease.nimlib.ysf.handler;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.ysf.response.YsfSyncResponse;

/**
 * Completes a YSF sync with the messages it brought.
 */
public class YsfSyncHandler extends ResponseHandler {
    @Override
    public void handle(Response response) {
        YsfSyncResponse sync = (YsfSyncResponse) response;
        // The list is created with the response, so it is never null; an empty sync logs 0
        // messages.
        NimLogger.info("YSF", "sync to " + sync.getTimetag() + ": " + sync.getMessages().size() + " messages");
        notifyResult(response, sync.getMessages());
    }
}
