package com.netease.nimlib.session;

import org.json.JSONObject;

import java.util.Map;

/**
 * Written under the name its caller (SignallingPushConfig) uses.
 */
public class l {
    /**
     * The map as the text of a JSON object; null for null.
     */
    public static String a(Map<String, Object> map) {
        return map == null ? null : new JSONObject(map).toString();
    }
}
