/*
 * Report event carrying a disconnect reason code, stamped with its creation time and sent through
 * the immediate reporter.
 */
package com.netease.nrtc.event.disconnect;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.ImmediatelyEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The media server connection was lost.
 */
public class DisconnectEvent extends AbsEvent {
    private final int reason;

    public DisconnectEvent(int reason) {
        this.reason = reason;
        setTime(System.currentTimeMillis());
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        // The reason is written as the raw integer the caller passed.
        extra.put("reason", reason);
    }

    @Override
    public Class reportClass() {
        return ImmediatelyEventReporter.class;
    }
}
