/*
 * Tracks one remote user's video subscription so reporting continues until one more report point
 * after unsubscribing. A stop moves SUBSCRIBED to PENDING_UN_SUBSCRIBED, nextReportPoint then
 * moves it to UN_SUBSCRIBED, and needReport is true in the first two states.
 */
package com.netease.nrtc.engine.rawapi;

import java.util.concurrent.atomic.AtomicInteger;

public class VideoRxSubscribeModel {
    private final static int SUBSCRIBED = 1;
    private final static int PENDING_UN_SUBSCRIBED = 2;
    private final static int UN_SUBSCRIBED = 3;

    private long uid;
    private AtomicInteger status = new AtomicInteger(UN_SUBSCRIBED);

    public VideoRxSubscribeModel(long uid) {
        this.uid = uid;
    }

    public void updateStatus(boolean start) {
        if (start) {
            status.set(SUBSCRIBED);
        } else {
            status.compareAndSet(SUBSCRIBED, PENDING_UN_SUBSCRIBED);
        }
    }

    public void nextReportPoint() {
        status.compareAndSet(PENDING_UN_SUBSCRIBED, UN_SUBSCRIBED);
    }

    public boolean needReport() {
        return status.get() != UN_SUBSCRIBED;
    }
}
