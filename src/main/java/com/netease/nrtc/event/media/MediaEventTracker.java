/*
 * Supplies "media" as the name this tracker's events are reported under.
 */
package com.netease.nrtc.event.media;

import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;

/**
 * Tracks MediaEvents.
 */
public class MediaEventTracker extends AbsEventTracker {
    @Override
    public String eventName() {
        return "media";
    }
}
