package com.netease.nimlib.sdk;

/**
 * The outcome of a request, on the main thread: its result, the server's error code, or the
 * exception that stopped it.
 */
public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
