/*
 * Tracks whether this process is foreground and tells listeners when that changes. start() resets
 * the state to background and posts a poll to the shared misc handler. Each poll checks the
 * process importance and reschedules itself POLL_INTERVAL later until stop() removes it. A change
 * is posted to the UI thread. There, the listener list is copied under the monitor's lock into
 * pendingListeners, and the callbacks run outside the lock, so listeners may add or remove
 * listeners while being notified.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Handler;

import com.netease.nrtc.utility.SharedMiscThread;
import com.netease.yunxin.base.thread.ThreadUtils;

import java.util.LinkedList;
import java.util.List;

public class ForegroundMonitor {

    public static ForegroundMonitor getInstance() {
        if (instance == null) {
            instance = new ForegroundMonitor();
        }
        return instance;
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    private static ForegroundMonitor instance;
    private Runnable pollTask = ForegroundMonitor.this::poll;

    private List<ForegroundListener> listeners;
    private List<ForegroundListener> pendingListeners;
    private boolean foreground;
    private RunningAppProcessInfo processInfo;

    private ForegroundMonitor() {
        listeners = new LinkedList<>();
        pendingListeners = new LinkedList<>();
        processInfo = new RunningAppProcessInfo();
    }

    public void start() {
        // Resetting to false means an app that is already foreground gets a true notification on
        // the first poll.
        foreground = false;
        scheduleCheck(POLL_INTERVAL);
    }

    public void stop() {
        cancelCheck();
        // Stopping also drops every listener, so callers must add their listeners again after the
        // next start().
        synchronized (ForegroundMonitor.this) {
            listeners.clear();
        }
    }

    private void poll() {
        checkForeground();
        scheduleCheck(POLL_INTERVAL);
    }

    private static final long POLL_INTERVAL = 1000L;

    private void scheduleCheck(long delay) {
        Handler handler = SharedMiscThread.getMiscThread().getHandler();
        if (handler == null) {
            return;
        }
        // Removing first keeps only one poll pending, even if start() is called repeatedly.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, delay);
    }

    private void cancelCheck() {
        Handler handler = SharedMiscThread.getMiscThread().getHandler();
        if (handler == null) {
            return;
        }
        handler.removeCallbacks(pollTask);
    }

    private void checkForeground() {
        ActivityManager.getMyMemoryState(processInfo);
        // Both FOREGROUND and VISIBLE importance count as foreground.
        final boolean isFg = processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || processInfo.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        if (isFg != foreground) {
            foreground = isFg;
            // Copied into a local so the posted lambda carries the value of this change, not a
            // later one.
            boolean fg = foreground;
            ThreadUtils.getUiThreadHandler().post(() -> notifyListeners(fg));
        }
    }

    private void notifyListeners(boolean fg) {
        synchronized (ForegroundMonitor.this) {
            pendingListeners.addAll(listeners);
        }
        // pendingListeners is only touched in notifyListeners, which is only posted to the UI
        // thread, so it is iterated without the lock.
        for (ForegroundListener l : pendingListeners) {
            l.onForegroundChanged(fg);
        }
        pendingListeners.clear();
    }

    public void addListener(ForegroundListener l) {
        if (l == null) {
            return;
        }
        synchronized (ForegroundMonitor.this) {
            // Removing before adding prevents duplicates and moves an existing listener to the end
            // of the notify order.
            listeners.remove(l);
            listeners.add(l);
        }
    }

    public void removeListener(ForegroundListener l) {
        if (l == null) {
            return;
        }
        synchronized (ForegroundMonitor.this) {
            listeners.remove(l);
        }
    }

}
