/*
 * Report event carrying an action name, a user id and a result code, stamped with its creation
 * time and sent through the cycle reporter.
 */
package com.netease.nrtc.event.media;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a publish or subscribe request.
 */
public class MediaEvent extends AbsEvent {
    private final String action;
    private final long uid;
    private final int code;

    public MediaEvent(String action, long uid, int code) {
        this.action = action;
        this.uid = uid;
        this.code = code;
        setTime(System.currentTimeMillis());
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        extra.put("action", action);
        // The uid goes out under the key "user", not "uid".
        extra.put("user", uid);
        extra.put("code", code);
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }
}
