package com.netease.nimlib.session;

import org.json.JSONObject;

import java.util.Map;

public class JsonMapUtils {
    /**
     * The map as the text of a JSON object; null for null.
     */
    public static String toJsonString(Map<String, Object> map) {
        return map == null ? null : new JSONObject(map).toString();
    }
}
