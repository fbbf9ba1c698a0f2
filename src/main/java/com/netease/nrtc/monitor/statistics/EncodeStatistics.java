package com.netease.nrtc.monitor.statistics;

import android.util.SparseIntArray;

/**
 * Sums encoder figures per key over one period: add() accumulates, update() closes the period,
 * and get() gives the sum of the last closed period.
 */
public class EncodeStatistics {
    private final SparseIntArray current = new SparseIntArray();
    private final SparseIntArray last = new SparseIntArray();

    public synchronized void add(int key, int value) {
        current.put(key, current.get(key) + value);
    }

    public synchronized int get(int key) {
        return last.get(key);
    }

    public synchronized void update() {
        last.clear();
        for (int i = 0; i < current.size(); i++) {
            last.put(current.keyAt(i), current.valueAt(i));
        }
        current.clear();
    }

    public synchronized void reset() {
        current.clear();
        last.clear();
    }
}
