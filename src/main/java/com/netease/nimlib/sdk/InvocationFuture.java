package com.netease.nimlib.sdk;

/**
 * The pending result of a request. The callback set last gets the outcome once, also when it is
 * set after the outcome arrived; null drops it.
 */
public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
