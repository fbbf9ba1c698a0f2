/*
 * Builds a report-SDK event for one remote user joining or leaving. The constructor stamps the
 * creation time, extraJson adds the user id, the joined flag and the reason code, and reportClass
 * hands the event to the cycle reporter.
 */
package com.netease.nrtc.event.room;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote user joined or left the channel.
 */
public class RoomEvent extends AbsEvent {
    private final long uid;
    private final boolean joined;
    private final int reason;

    public RoomEvent(long uid, boolean joined, int reason) {
        this.uid = uid;
        this.joined = joined;
        this.reason = reason;
        // The time is taken at construction, so it marks when the event was made, not when it is
        // sent.
        setTime(System.currentTimeMillis());
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        extra.put("user", uid);
        extra.put("joined", joined);
        extra.put("reason", reason);
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }
}
