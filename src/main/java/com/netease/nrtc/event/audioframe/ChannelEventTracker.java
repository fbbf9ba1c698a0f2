/*
 * Supplies "channel" as the name this tracker's events are reported under.
 */
package com.netease.nrtc.event.audioframe;

import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;

/**
 * Tracks AudioFrameEvents.
 */
public class ChannelEventTracker extends AbsEventTracker {
    @Override
    public String eventName() {
        return "channel";
    }
}
