/*
 * Supplies "connection" as the name this tracker's events are reported under.
 */
package com.netease.nrtc.event.connection;

import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;

/**
 * Tracks ConnectionEvents.
 */
public class ConnectionEventTracker extends AbsEventTracker {
    @Override
    public String eventName() {
        return "connection";
    }
}
