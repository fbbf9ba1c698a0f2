package com.netease.nrtc.monitor.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One part of the statistics upload.
 */
public interface StatsReportItem {
    void appendTo(JSONObject json) throws JSONException;
}
