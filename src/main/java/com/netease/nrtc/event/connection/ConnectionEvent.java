/*
 * Report event carrying the new transport type as an integer, stamped with its creation time and
 * sent through the cycle reporter.
 */
package com.netease.nrtc.event.connection;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The transport changed, e.g. to or from a peer-to-peer path.
 */
public class ConnectionEvent extends AbsEvent {
    private final int type;

    public ConnectionEvent(int type) {
        this.type = type;
        setTime(System.currentTimeMillis());
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        // The type is written unchanged; its values come from the caller.
        extra.put("type", type);
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }
}
