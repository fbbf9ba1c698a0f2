/*
 * Report event carrying the new connection state and its creation time, sent through the cycle
 * reporter.
 */
package com.netease.nrtc.event.connection;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection state changed: 0 idle, 1 connecting, 2 connected, 3 reconnecting.
 */
public class ConnectionStateEvent extends AbsEvent {
    private final int state;

    public ConnectionStateEvent(int state) {
        this.state = state;
        setTime(System.currentTimeMillis());
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        // The state is written as the raw integer; no range check is made here.
        extra.put("state", state);
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }
}
