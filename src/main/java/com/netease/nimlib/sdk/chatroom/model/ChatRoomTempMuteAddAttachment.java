package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.util.JsonMapParser;

import org.json.JSONObject;

/**
 * The targets are muted for a while: "duration", in seconds.
 */
public class ChatRoomTempMuteAddAttachment extends ChatRoomNotificationAttachment {
    private long duration;

    @Override
    public void parse(JSONObject data) {
        super.parse(data);
        duration = JsonMapParser.getLong(data, "duration");
    }

    public long getDuration() {
        return duration;
    }
}
