/*
 * Report event carrying how long the user was in the channel, stamped with its creation time and
 * sent through the cycle reporter.
 */
package com.netease.nrtc.event.logout;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local user left the channel after the given time in it.
 */
public class LogoutEvent extends AbsEvent {
    private final int duration;

    public LogoutEvent(int duration) {
        this.duration = duration;
        setTime(System.currentTimeMillis());
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        // The duration is written unchanged under the key "duration".
        extra.put("duration", duration);
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }
}
