/*
 * Report event carrying a login result code and the elapsed time, stamped with its creation time
 * and sent through the cycle reporter.
 */
package com.netease.nrtc.event.login;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a channel login and the time it took from the join call.
 */
public class LoginEvent extends AbsEvent {
    private final int code;
    private final int elapsed;

    public LoginEvent(int code, int elapsed) {
        this.code = code;
        this.elapsed = elapsed;
        setTime(System.currentTimeMillis());
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        extra.put("code", code);
        // Written as the caller gave it; the unit is whatever the caller measured in.
        extra.put("elapsed", elapsed);
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }
}
