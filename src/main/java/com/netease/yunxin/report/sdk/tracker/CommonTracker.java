package com.netease.yunxin.report.sdk.tracker;

/**
 * Tracker that reports its events under a fixed name.
 */
public class CommonTracker extends AbsEventTracker {

    private final String eventName;

    public CommonTracker(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String eventName() {
        return eventName;
    }
}
