package com.netease.nimlib.biz;

import com.netease.nimlib.biz.option.SendOption;
import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.sdk.AbortableFuture;

/**
 * Sends a request whose reply goes to the handler of its Response class; the handler's
 * notifyResult completes the returned future.
 */
public class RequestSender {
    private static final RequestSender INSTANCE = new RequestSender();

    public static RequestSender getInstance() {
        return INSTANCE;
    }

    public <T> AbortableFuture<T> send(Request request) {
        return send(request, SendOption.DEFAULT);
    }

    public <T> AbortableFuture<T> send(Request request, SendOption option) {
        RequestFuture<T> future = new RequestFuture<>();
        RequestDispatcher.getInstance().send(request, future, option);
        return future;
    }
}
