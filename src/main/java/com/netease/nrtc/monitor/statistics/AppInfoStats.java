/*
 * Writes the identity part of a stats upload: the app key given at construction, the SDK version,
 * a fixed "AOS" platform tag, the Android release and the device model. It then appends the
 * NetDetectMonitor features, which that class adds only when some were recorded.
 */
package com.netease.nrtc.monitor.statistics;

import android.os.Build;

import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.monitor.NetDetectMonitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app, SDK and device an upload comes from, and the features the session used.
 */
public class AppInfoStats implements StatsReportItem {
    private final String appKey;

    public AppInfoStats(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public void appendTo(JSONObject json) throws JSONException {
        json.put("appkey", appKey);
        json.put("ver", IRtcEngine.versionName());
        json.put("platform", "AOS");
        json.put("os_ver", Build.VERSION.RELEASE);
        json.put("model", Build.MODEL);
        NetDetectMonitor.appendTo(json);
    }
}
