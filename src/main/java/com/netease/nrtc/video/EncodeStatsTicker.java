/*
 * Collects integer statistics keyed by id. Every 2000 ms, on its own handler thread, it updates
 * them and hands the listener the keys recorded since the last reset. Recording, reading, ticking
 * and resetting all lock the ticker instance, so the listener runs while that lock is held. start
 * resets and schedules the first tick; stop resets and quits the handler's looper.
 */
package com.netease.nrtc.video;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.monitor.statistics.EncodeStatistics;
import com.netease.yunxin.base.utils.LooperUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper tool to tick AV statistics information
 */
public class EncodeStatsTicker {
    private EncodeStatistics statistics;
    private Handler handler;

    /**
     * Keys passed to recordStat since the last reset; the listener receives this same set, not a
     * copy.
     */
    private Set<Integer> activeKeys = new HashSet<>();
    private TickListener listener;
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            synchronized (EncodeStatsTicker.this) {
                statistics.update();
                if (listener != null) {
                    listener.onTick(activeKeys);
                }
            }
            // Reschedules itself after leaving the lock, so the period is 2000 ms plus the time
            // the tick took.
            handler.postDelayed(this, 2000);
        }
    };

    public EncodeStatsTicker(TickListener listener) {
        this.listener = listener;
        HandlerThread handlerThread = new HandlerThread("encode_info_update");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        statistics = new EncodeStatistics();
    }

    public void start() {
        resetState();

        handler.postDelayed(tickTask, 2000);
    }

    public void stop() {
        resetState();

        LooperUtils.quitSafely(handler);
    }

    public synchronized void recordStat(int key, int value) {
        trackKey(key);
        // record the value for this key
        statistics.add(key, value);
    }

    public synchronized int getStat(int key) {
        return statistics.get(key);
    }

    private void trackKey(int key) {
        if (!activeKeys.contains(key)) {
            activeKeys.add(key);
        }
    }

    /**
     * Also drops a pending tick, so calling start twice leaves a single tick chain.
     */
    private synchronized void resetState() {
        statistics.reset();
        activeKeys.clear();
        handler.removeCallbacks(tickTask);
    }

    public interface TickListener {
        void onTick(Set<Integer> keys);
    }
}
