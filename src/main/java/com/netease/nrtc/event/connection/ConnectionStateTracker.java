/*
 * Supplies "connectionState" as the name this tracker's events are reported under.
 */
package com.netease.nrtc.event.connection;

import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;

/**
 * Tracks ConnectionStateEvents.
 */
public class ConnectionStateTracker extends AbsEventTracker {
    @Override
    public String eventName() {
        return "connectionState";
    }
}
