/*
 * Counts owners atomically, starting at 1: retain adds one, and release subtracts one and runs
 * onZero when the count reaches 0, so the last release triggers cleanup.
 */
package com.netease.nrtc.engine.impl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reference count that starts at 1 and runs onZero when the last reference is released.
 */
public class RefCountDelegate {
    private final AtomicInteger refCount = new AtomicInteger(1);
    private final Runnable onZero;

    public RefCountDelegate(Runnable onZero) {
        this.onZero = onZero;
    }

    public void retain() {
        // This fails when the count was already 0 or less before the increment, as after the final
        // release; from the initial 1 a retain gives 2 and passes.
        if (refCount.incrementAndGet() < 2) {
            throw new IllegalStateException("retain() called on an object with refcount < 1");
        }
    }

    public void release() {
        int count = refCount.decrementAndGet();
        if (count < 0) {
            throw new IllegalStateException("release() called on an object with refcount < 1");
        }
        if (count == 0 && onZero != null) {
            onZero.run();
        }
    }
}
