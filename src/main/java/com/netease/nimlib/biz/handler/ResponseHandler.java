package com.netease.nimlib.biz.handler;

import com.netease.nimlib.biz.RequestDispatcher;
import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.biz.response.Response;

/**
 * Handles the Response classes it is registered for (IPlugin.getResponseHandlers), on the link's
 * thread: pushes, and the replies to requests sent through RequestSender.
 */
public abstract class ResponseHandler {
    public abstract void handle(Response response);

    /**
     * The request a reply answers; null for a push.
     */
    protected Request getRequest(Response response) {
        return RequestDispatcher.getInstance().getRequest(response);
    }

    /**
     * Completes the future of the request the reply answers: onSuccess(result) for code 200, else
     * onFailed(code). A reply the handler leaves uncompleted completes with null or its code once
     * handle returns.
     */
    protected void notifyResult(Response response, Object result) {
        RequestDispatcher.getInstance().notifyResult(response, result);
    }
}
