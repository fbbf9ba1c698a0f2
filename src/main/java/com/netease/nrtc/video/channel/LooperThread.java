/*
 * Runs tasks on a dedicated Android HandlerThread that start creates and quit stops. post queues a
 * task, or runs it inline when called on the looper thread itself. runBlocking does the same but
 * also waits for a queued task to finish. One lock guards handler and looper, and before start or
 * after quit both calls do nothing.
 */
package com.netease.nrtc.video.channel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.utils.LooperUtils;

import java.util.concurrent.CountDownLatch;

public class LooperThread {

    private final String name;
    private final int priority;

    private final Object lock = new Object();
    private Handler handler;
    private Looper looper;

    public LooperThread(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    public LooperThread(String name) {
        this(name, Process.THREAD_PRIORITY_FOREGROUND);
    }

    public void runBlocking(Runnable runnable) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        boolean posted = false;
        synchronized (lock) {
            if (handler == null) {
                return;
            }
            if (handler.getLooper().getThread() != Thread.currentThread()) {
                // The lambda counts down in a finally block, so the waiting caller is released
                // even when the task throws.
                posted = handler.post(() -> runAndCountDown(runnable, countDownLatch));
            } else {
                // Running inline avoids waiting on the caller's own looper, which could never
                // reach the queued task.
                try {
                    runnable.run();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // The wait happens outside the lock, so quit or post on other threads is not held up; a
        // failed post skips the wait.
        if (posted) {
            ThreadUtils.awaitUninterruptibly(countDownLatch);
        }
    }

    private static void runAndCountDown(Runnable runnable, CountDownLatch countDownLatch) {
        try {
            runnable.run();
        } finally {
            countDownLatch.countDown();
        }
    }

    public boolean post(Runnable runnable) {
        boolean isPosted = false;
        synchronized (lock) {
            if (handler != null) {
                if (handler.getLooper().getThread() == Thread.currentThread()) {
                    try {
                        runnable.run();
                        // A task run inline counts as posted.
                        isPosted = true;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    // Handler.post returns false once the looper is quitting.
                    isPosted = handler.post(runnable);
                }
            }
        }
        return isPosted;
    }

    public void quit() {
        synchronized (lock) {
            if (looper != null) {
                LooperUtils.quitSafely(looper);
            }
            // Clearing the handler turns later post and runBlocking calls into no-ops.
            handler = null;
        }
    }

    public void start() {
        synchronized (lock) {
            HandlerThread handlerThread = new HandlerThread(name, priority);
            handlerThread.start();
            // HandlerThread.getLooper waits until the new thread has prepared its looper.
            looper = handlerThread.getLooper();
            handler = new Handler(handlerThread.getLooper());
        }
    }
}
