/*
 * Report event carrying an app id and a crash stack trace text. Unlike the session events, it is
 * sent through ImmediatelyEventReporter.
 */
package com.netease.nrtc.event.crash;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.ImmediatelyEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An uncaught exception in the app process.
 */
public class CrashEvent extends AbsEvent {
    private final String appId;
    private final String stack;

    public CrashEvent(String appId, String stack) {
        this.appId = appId;
        this.stack = stack;
        setTime(System.currentTimeMillis());
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        // put with a null value removes the key, so a null appId or stack is left out of the
        // report.
        extra.put("app_id", appId);
        extra.put("stack", stack);
    }

    @Override
    public Class reportClass() {
        return ImmediatelyEventReporter.class;
    }
}
