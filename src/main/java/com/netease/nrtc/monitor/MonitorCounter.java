package com.netease.nrtc.monitor;

/**
 * Counts the statistics monitor's sampling ticks; the device monitors log every 30th tick.
 */
public class MonitorCounter {
    public static int tickCount;
}
