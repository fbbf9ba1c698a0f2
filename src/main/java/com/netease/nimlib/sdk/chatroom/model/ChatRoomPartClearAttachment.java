package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.util.JsonMapParser;

import org.json.JSONObject;

import java.util.Map;

/**
 * Several elements of the room's queue went at once: "queue" maps each key to its content.
 */
public class ChatRoomPartClearAttachment extends ChatRoomNotificationAttachment {
    private Map<String, String> queue;

    @Override
    public void parse(JSONObject data) {
        super.parse(data);
        queue = JsonMapParser.parse(JsonMapParser.getJSONObject(data, "queue"));
    }

    public Map<String, String> getQueue() {
        return queue;
    }
}
