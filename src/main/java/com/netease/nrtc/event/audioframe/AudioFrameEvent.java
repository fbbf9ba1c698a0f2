/*
 * Report event carrying one integer kind and its creation time, sent through the cycle reporter.
 */
package com.netease.nrtc.event.audioframe;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media frames started flowing on a channel: kind 0 audio, 1 video.
 */
public class AudioFrameEvent extends AbsEvent {
    private final int kind;

    public AudioFrameEvent(int kind) {
        this.kind = kind;
        setTime(System.currentTimeMillis());
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        // The kind is written unchanged under the key "kind".
        extra.put("kind", kind);
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }
}
