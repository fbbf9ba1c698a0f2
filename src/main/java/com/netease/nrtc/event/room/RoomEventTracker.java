/*
 * Event tracker whose only override gives it the name "room" in the report SDK.
 */
package com.netease.nrtc.event.room;

import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;

/**
 * Tracks RoomEvents.
 */
public class RoomEventTracker extends AbsEventTracker {
    @Override
    public String eventName() {
        return "room";
    }
}
