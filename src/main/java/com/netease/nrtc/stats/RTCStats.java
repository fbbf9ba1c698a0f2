/*
 * Wraps a string-keyed map of statistics and turns it into a JSONObject on demand. The map is
 * stored as given, not copied, so changes made to it later show up in the next toJson.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.utils.Checker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音视频实时统计信息
 */
@Keep
@SuppressWarnings("unused")
public class RTCStats {

    private final Map<String, Object> values;

    public RTCStats() {
        this(new HashMap<String, Object>());
    }

    public RTCStats(Map<String, Object> values) {
        Checker.checkNotNull(values);
        this.values = values;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Builds a fresh JSONObject on each call from the map's current entries.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    @CalledByNative
    @Keep
    static RTCStats create(Map values) {
        return new RTCStats(values);
    }

}
