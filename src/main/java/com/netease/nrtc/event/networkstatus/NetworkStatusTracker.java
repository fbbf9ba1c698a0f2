/*
 * Supplies "networkStatus" as the name this tracker's events are reported under.
 */
package com.netease.nrtc.event.networkstatus;

import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;

/**
 * Tracks NetworkStatusEvents.
 */
public class NetworkStatusTracker extends AbsEventTracker {
    @Override
    public String eventName() {
        return "networkStatus";
    }
}
