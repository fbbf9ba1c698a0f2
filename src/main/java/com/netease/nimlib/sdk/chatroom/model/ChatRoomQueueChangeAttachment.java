package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.util.JsonMapParser;

import org.json.JSONObject;

/**
 * An element of the room's queue changed: its "key" and its new "content".
 */
public class ChatRoomQueueChangeAttachment extends ChatRoomNotificationAttachment {
    private String key;
    private String content;

    @Override
    public void parse(JSONObject data) {
        super.parse(data);
        key = JsonMapParser.getString(data, "key");
        content = JsonMapParser.getString(data, "content");
    }

    public String getKey() {
        return key;
    }

    public String getContent() {
        return content;
    }
}
