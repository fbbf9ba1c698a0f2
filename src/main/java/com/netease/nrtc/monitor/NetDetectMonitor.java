package com.netease.nrtc.monitor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SDK feature statistics: which features a session used (net detect, camera, external capturer)
 * and feature values reported by name. The stats upload carries them as "features".
 */
public class NetDetectMonitor {
    public static final int NET_DETECT = 1;
    public static final int FRONT_CAMERA = 2;
    public static final int BACK_CAMERA = 3;
    public static final int EXTERNAL_CAPTURER = 4;
    /** Idle time in ms between the last logout and the next login. */
    public static final String coastTimeKey = "logout_login_gap";

    private static final Map<String, Object> features = new LinkedHashMap<>();

    /** Counts one use of a feature. */
    public static synchronized void record(int feature) {
        String name = featureName(feature);
        Object count = features.get(name);
        features.put(name, count instanceof Integer ? (Integer) count + 1 : 1);
    }

    /** Keeps the camera a capturer was made for. */
    public static synchronized void recordCapture(int camera) {
        features.put("camera", camera == FRONT_CAMERA ? "front" : "back");
    }

    public static synchronized void report(String key, Object value) {
        features.put(key, value);
    }

    public static synchronized void appendTo(JSONObject json) throws JSONException {
        if (!features.isEmpty()) {
            json.put("features", new JSONObject(features));
        }
    }

    private static String featureName(int feature) {
        switch (feature) {
            case NET_DETECT:
                return "net_detect";
            case EXTERNAL_CAPTURER:
                return "external_capturer";
            default:
                return "feature_" + feature;
        }
    }
}
