/*
 * Report event carrying a rating and an optional description text, stamped with its creation time
 * and sent through the cycle reporter.
 */
package com.netease.nrtc.event.feedback;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's rating of the session.
 */
public class FeedbackEvent extends AbsEvent {
    private final int rating;
    private final String description;

    public FeedbackEvent(int rating, String description) {
        this.rating = rating;
        this.description = description;
        setTime(System.currentTimeMillis());
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        extra.put("rating", rating);
        // putOpt leaves the key out when the description is null, while the rating is always
        // written.
        extra.putOpt("description", description);
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }
}
