/*
 * Tracks how many bytes this app's uid has received and sent, using Android TrafficStats. Each
 * updateTraffic call adds the change since the previous reading to running totals. The first call
 * after construction or reset only records a baseline. If that baseline reads
 * TrafficStats.UNSUPPORTED, the total is set to UNSUPPORTED. Every 30th monitor tick the totals
 * are logged in kilobytes.
 */
package com.netease.nrtc.monitor;

import android.net.TrafficStats;
import android.os.Process;

import com.netease.yunxin.base.trace.Trace;

import java.util.Locale;

/**
 * 流量监控
 */

public class TrafficMonitor {
    private boolean initialized = false;  // 首次更新
    private int reportCount = 0;

    private long rxBytesTotal;            // 下行流量总和
    private long txBytesTotal;            // 上行流量总和
    private long lastRxBytes;             // 上一次下行流量
    private long currentRxBytes;          // 当前下行流量
    private long lastTxBytes;             // 上一次上行流量
    private long currentTxBytes;          // 当前上行流量

    private int uid;

    public TrafficMonitor() {
        // Process uid, so the counts cover only this app's traffic.
        uid = Process.myUid();
    }

    public void reset() {
        initialized = false;
        rxBytesTotal = 0;
        txBytesTotal = 0;
        lastRxBytes = 0;
        currentRxBytes = 0;
        lastTxBytes = 0;
        currentTxBytes = 0;
    }

    public void updateTraffic() {
        // The first call only stores readings, so totals count traffic since the baseline and not
        // since boot.
        if (!initialized) {
            lastRxBytes = readRxBytes();
            lastTxBytes = readTxBytes();
            initialized = true;
        } else {
            currentRxBytes = readRxBytes();
            currentTxBytes = readTxBytes();

            if (lastRxBytes == TrafficStats.UNSUPPORTED) {
                rxBytesTotal = TrafficStats.UNSUPPORTED;
            } else {
                // Example: readings of 5000 then 7048 add 2048 bytes, logged as 2 kb.
                rxBytesTotal += currentRxBytes - lastRxBytes;
            }

            if (lastTxBytes == TrafficStats.UNSUPPORTED) {
                txBytesTotal = TrafficStats.UNSUPPORTED;
            } else {
                txBytesTotal += currentTxBytes - lastTxBytes;
            }

            lastRxBytes = currentRxBytes;
            lastTxBytes = currentTxBytes;
        }

        // 日志打印
        if (MonitorCounter.tickCount % 30 == 0) {
            Trace.i("Monitor", String.format(Locale.US, "traffic monitor stats [rx traffic: %s kb, tx traffic: %s kb]", getRxKb(), getTxKb()));
        }
    }

    private long readRxBytes() {
        return TrafficStats.getUidRxBytes(uid);
    }

    private long readTxBytes() {
        return TrafficStats.getUidTxBytes(uid);
    }


    private long getRxKb() {
        return rxBytesTotal / 1024;
    }

    private long getTxKb() {
        return txBytesTotal / 1024;
    }
}
