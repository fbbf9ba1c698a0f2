package com.netease.nimlib.sdk;

/**
 * Receives the events of one kind that an observer service delivers, on the main thread.
 */
public interface Observer<T> {
    void onEvent(T event);
}
