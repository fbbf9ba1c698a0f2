package com.netease.nimlib.sdk.rts;

/**
 * The outcome of an RTS call, on the main thread: its result, the server's error code (or -1 when
 * there is no session), or the exception that stopped it.
 */
public interface RTSCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
