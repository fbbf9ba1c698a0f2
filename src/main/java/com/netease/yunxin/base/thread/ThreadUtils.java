package com.netease.yunxin.base.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Posting work to handler threads and waiting on it without giving up on an interrupt; the
 * interrupt flag is set again once the wait is over.
 */
public class ThreadUtils {
    private static volatile Handler uiHandler;

    public static Handler getUiThreadHandler() {
        if (uiHandler == null) {
            synchronized (ThreadUtils.class) {
                if (uiHandler == null) {
                    uiHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return uiHandler;
    }

    public static void checkIsOnUiThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    /**
     * Runs at once when already on the handler's thread, else posts. False when the handler is
     * null or its looper has quit.
     */
    public static boolean runOnThread(Handler handler, Runnable runnable) {
        if (handler == null) {
            return false;
        }
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
            return true;
        }
        return handler.post(runnable);
    }

    public static boolean runOnThreadDelay(Handler handler, Runnable runnable, long delayMs) {
        return handler != null && handler.postDelayed(runnable, delayMs);
    }

    public static boolean runOnUiThread(Runnable runnable) {
        return runOnThread(getUiThreadHandler(), runnable);
    }

    /**
     * Runs on the handler's thread and returns when it is done. An exception thrown there is
     * thrown again here.
     */
    public static void runOnThreadBlocking(Handler handler, final Runnable runnable) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
            return;
        }
        final CountDownLatch barrier = new CountDownLatch(1);
        final RuntimeException[] thrown = new RuntimeException[1];
        boolean posted = handler.post(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
            barrier.countDown();
        });
        if (!posted) {
            throw new IllegalStateException("handler thread has quit");
        }
        awaitUninterruptibly(barrier);
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    public static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return true when the latch reached zero before the timeout
     */
    public static boolean awaitUninterruptibly(CountDownLatch latch, long timeoutMs) {
        final long deadline = System.currentTimeMillis() + timeoutMs;
        boolean interrupted = false;
        boolean done = false;
        long left = timeoutMs;
        while (true) {
            try {
                done = latch.await(left, TimeUnit.MILLISECONDS);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return done;
    }

    /**
     * @return true when the thread ended before the timeout
     */
    public static boolean joinUninterruptibly(HandlerThread thread, long timeoutMs) {
        final long deadline = System.currentTimeMillis() + timeoutMs;
        boolean interrupted = false;
        long left = timeoutMs;
        while (left > 0) {
            try {
                thread.join(left);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                left = deadline - System.currentTimeMillis();
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }
}
