package com.netease.nimlib.avchat.common;

import com.netease.nimlib.util.JsonMapParser;
import com.netease.nrtc.engine.rawapi.RtcConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the engine's RtcConfig from the session configs the server hands out with a chat (its
 * session id, custom info, relogin config): JSON objects with "turnaddrs", "proxyaddrs" and
 * "reproxyaddrs" (arrays of "host:port") and "record" (server recording allowed). A later
 * config's lists replace the earlier ones; text that is not such JSON adds nothing.
 */
public class RtcConfigBuilder {
    private final RtcConfig config = new RtcConfig();
    private boolean recordEnabled;

    public void parse(String sessionConfig) {
        JSONObject json = sessionConfig == null ? null : JsonMapParser.parse(sessionConfig);
        if (json == null) {
            return;
        }
        config.turn = addresses(json, "turnaddrs", config.turn);
        config.proxy = addresses(json, "proxyaddrs", config.proxy);
        config.reproxy = addresses(json, "reproxyaddrs", config.reproxy);
        recordEnabled |= JsonMapParser.getBoolean(json, "record");
    }

    private static List<String> addresses(JSONObject json, String key, List<String> before) {
        JSONArray array = JsonMapParser.getJSONArray(json, key);
        if (array == null) {
            return before;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(JsonMapParser.getStringAt(array, i));
        }
        return list;
    }

    public RtcConfig build() {
        return config;
    }

    /** Whether a config allowed server recording. */
    public boolean isRecordEnabled() {
        return recordEnabled;
    }
}
