package com.netease.yunxin.report.sdk.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event the report SDK carries. reportClass names the reporter that sends it:
 * ImmediatelyEventReporter, CycleEventReporter or HeartbeatReporter.
 */
public interface IEvent {

    boolean canReport();

    JSONObject toJson() throws JSONException;

    int retryCount();

    /**
     * Events sharing a non-null key are reported once per ReportManager.
     */
    String uniqueKey();

    void extraJson(JSONObject extra) throws JSONException;

    Class reportClass();
}
