package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.util.JsonMapParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat room notification: who did it ("operator") to whom ("targets", an array of accounts).
 * The room's other notifications add their own fields.
 */
public class ChatRoomNotificationAttachment extends NotificationAttachment {
    private String operator;
    private final List<String> targets = new ArrayList<>();

    @Override
    public void parse(JSONObject data) {
        operator = JsonMapParser.getString(data, "operator");
        JSONArray array = JsonMapParser.getJSONArray(data, "targets");
        for (int i = 0; array != null && i < array.length(); i++) {
            targets.add(JsonMapParser.getStringAt(array, i));
        }
    }

    public String getOperator() {
        return operator;
    }

    public List<String> getTargets() {
        return targets;
    }
}
