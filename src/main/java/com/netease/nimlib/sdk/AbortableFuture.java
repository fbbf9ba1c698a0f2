package com.netease.nimlib.sdk;

/**
 * A request that can be given up: after abort no callback is called, whatever arrives later.
 */
public interface AbortableFuture<T> extends InvocationFuture<T> {
    /**
     * @return true when the request was still waiting for its reply
     */
    boolean abort();
}
