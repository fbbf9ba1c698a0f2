package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.util.JsonMapParser;

import org.json.JSONObject;

/**
 * A member entered the room; "muted" tells whether the member is muted there.
 */
public class ChatRoomRoomMemberInAttachment extends ChatRoomNotificationAttachment {
    private boolean muted;

    @Override
    public void parse(JSONObject data) {
        super.parse(data);
        muted = JsonMapParser.getBoolean(data, "muted");
    }

    public boolean isMuted() {
        return muted;
    }
}
