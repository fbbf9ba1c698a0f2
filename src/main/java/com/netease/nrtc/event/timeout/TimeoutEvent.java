/*
 * Builds a report-SDK event for a login that timed out. The constructor stamps the current time,
 * and extraJson writes the waited milliseconds under "timeout". reportClass picks the immediate
 * reporter, unlike the cycle reporter that RoomEvent uses.
 */
package com.netease.nrtc.event.timeout;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.ImmediatelyEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The media server did not answer a login in time.
 */
public class TimeoutEvent extends AbsEvent {
    private final long timeoutMs;

    public TimeoutEvent(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        setTime(System.currentTimeMillis());
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        extra.put("timeout", timeoutMs);
    }

    @Override
    public Class reportClass() {
        return ImmediatelyEventReporter.class;
    }
}
