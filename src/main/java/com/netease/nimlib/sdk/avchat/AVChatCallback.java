package com.netease.nimlib.sdk.avchat;

/**
 * The outcome of an AVChat operation, on the main thread: one of the three, once.
 */
public interface AVChatCallback<T> {
    void onSuccess(T result);

    /**
     * @param code the server's code, 9 for busy, -1 when the call or room can't be entered
     */
    void onFailed(int code);

    void onException(Throwable exception);
}
