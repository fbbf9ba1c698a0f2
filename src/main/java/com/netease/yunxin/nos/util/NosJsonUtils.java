/*
 * The parse helpers turn malformed or null text into null; the getters use the opt methods, so a
 * missing key yields the type's default rather than an exception.
 */
package com.netease.yunxin.nos.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers that answer null, "" or 0 instead of throwing.
 */
public class NosJsonUtils {

    public static JSONArray toJsonArray(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static JSONObject toJsonObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static void putString(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // a null key is left out
        }
    }

    public static String getString(JSONObject json, String key) {
        return json.optString(key);
    }

    public static int getInt(JSONObject json, String key) {
        // optInt also converts a numeric string, so a value of "12" reads as 12, while text that
        // is not a number reads as 0.
        return json.optInt(key);
    }

    public static long getLong(JSONObject json, String key) {
        return json.optLong(key);
    }
}
