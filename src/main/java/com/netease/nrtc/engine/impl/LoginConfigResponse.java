/*
 * Parses the channel server's JSON answer into a result code, a description, a server-recording
 * flag and an RtcConfig that carries the channel id and three address lists. The constructor does
 * all the parsing and the getters only return what it stored, so a built instance never changes
 * except through the RtcConfig it hands out.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.RtcConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel server's answer (channel info or rejoin):
 * {@code {"code":200, "desc":"...", "cid":1, "record":false, "turnaddrs":[...], "proxyaddrs":[...],
 * "reproxyaddrs":[...]}}. Only code is required.
 */
public class LoginConfigResponse {
    private final int code;
    private final String message;
    private final boolean serverRecordSupported;
    private final RtcConfig config = new RtcConfig();

    public LoginConfigResponse(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // getInt throws JSONException when "code" is missing or not a number, so such an answer
        // fails construction. The other fields use opt reads, so a missing field becomes "", false
        // or 0 instead.
        code = obj.getInt("code");
        message = obj.optString("desc");
        serverRecordSupported = obj.optBoolean("record");
        config.channel = obj.optLong("cid");
        config.turn = list(obj.optJSONArray("turnaddrs"));
        config.proxy = list(obj.optJSONArray("proxyaddrs"));
        config.reproxy = list(obj.optJSONArray("reproxyaddrs"));
    }

    private static List<String> list(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        // A missing array arrives as null and yields an empty list, so the three address lists in
        // the config are never null.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public RtcConfig getRtcConfig() {
        return config;
    }

    public boolean isServerRecordSupported() {
        return serverRecordSupported;
    }
}
