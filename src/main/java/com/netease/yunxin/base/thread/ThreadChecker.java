package com.netease.yunxin.base.thread;

/**
 * Checks that calls stay on one thread: the thread attached, or the first that checks.
 */
public class ThreadChecker {
    private Thread thread = Thread.currentThread();

    public void attachThread() {
        thread = Thread.currentThread();
    }

    public void detachThread() {
        thread = null;
    }

    public void checkIsOnValidThread() {
        if (thread == null) {
            thread = Thread.currentThread();
        }
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Wrong thread");
        }
    }
}
