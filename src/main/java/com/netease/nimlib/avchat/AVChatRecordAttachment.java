/*
 * Models one audio/video call record and converts it between three forms: the JSON read by
 * parseFromJson, the JSON written by toJson, and the property map built by toPacket, which embeds
 * toJson(false). toJson wraps the fields in a "data" object next to an "id" derived from the
 * state. parseFromJson reads that id back as a coarse state, and an optional "state_local" then
 * overrides it. The call handlers create or load an instance, change its state, start time or
 * duration, and pass it on to be stored. Throughout, the first entry of ids is treated as the
 * caller.
 */
package com.netease.nimlib.avchat;

import android.text.TextUtils;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.push.packet.property.PropertyMap;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAttachment;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.util.IdGenerator;
import com.netease.nimlib.util.JsonMapParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AVChatRecordAttachment implements AVChatAttachment {

    private long sessionId;
    private long channel;
    private long time;
    /**
     * Moment the call was answered, on the same millisecond scale as packet timetags. Hang-up
     * handling subtracts it from the hang-up timetag to get the duration, and 0 means the call
     * never started.
     */
    private long startTime;
    private AVChatType type;
    private int duration; /* in seconds */
    /**
     * Participant accounts with the caller at index 0, which isIncoming and toPacket rely on. It
     * is null when parsed data has no ids array.
     */
    private List<String> ids;
    private boolean multiUser;
    private AVChatRecordState state;
    /**
     * When true, hang-up handling leaves the duration alone instead of computing it from
     * startTime.
     */
    private boolean archiving;
    private String extendMessage;

    public AVChatRecordAttachment() {
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public AVChatType getType() {
        return type;
    }

    @Override
    public boolean isMultiUser() {
        return multiUser;
    }

    public void setMultiUser(boolean multiUser) {
        this.multiUser = multiUser;
    }

    public void setType(AVChatType type) {
        this.type = type;
    }

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getChannel() {
        return channel;
    }

    public void setChannel(long channel) {
        this.channel = channel;
    }

    @Override
    public AVChatRecordState getState() {
        return state;
    }

    public void setState(AVChatRecordState state) {
        this.state = state;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setArchiving(boolean archiving) {
        this.archiving = archiving;
    }

    public boolean isArchiving() {
        return archiving;
    }

    /**
     * 当前用户是否为被叫方
     */
    public boolean isIncoming() {
        // Compares the current account with the caller at index 0, so ids must be set and
        // non-empty. An account found later in the list counts as incoming.
        return !NimClient.getAccount().equals(ids.get(0));
    }

    public boolean isTwoPartyCall() {
        return ids != null && ids.size() == 2;
    }

    @Override
    public String getExtendMessage() {
        return extendMessage;
    }

    public void setExtendMessage(String extendMessage) {
        this.extendMessage = extendMessage;
    }

    public static AVChatRecordAttachment parseFromJsonString(String json) {
        return parseFromJson(JsonMapParser.parse(json));
    }

    public static AVChatRecordAttachment parseFromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        AVChatRecordAttachment attachment = new AVChatRecordAttachment();

        // The top-level id gives only a coarse state. The missed and rejected ids map directly,
        // and every other id becomes Success, including the bill id that toJson writes.
        int id = JsonMapParser.getInt(jsonObject, "id");
        NotificationType type = NotificationType.typeOfValue(id);
        switch (type) {
            case NetCallMiss:
                attachment.setState(AVChatRecordState.Missed);
                break;
            case NetCallReject:
                attachment.setState(AVChatRecordState.Rejected);
                break;
            default:
                attachment.setState(AVChatRecordState.Success);
                break;
        }

        JSONObject dataObject = JsonMapParser.getJSONObject(jsonObject, "data");
        // Without a data object only the state is filled in: ids stays null and the numeric fields
        // keep their defaults.
        if (dataObject == null) {
            return attachment;
        }

        attachment.setMultiUser(JsonMapParser.getBoolean(dataObject, "multi_user"));
        attachment.setChannel(JsonMapParser.getLong(dataObject, "channel"));
        attachment.setTime(JsonMapParser.getLong(dataObject, "time"));

        if (dataObject.has("start_time")) {
            attachment.setStartTime(JsonMapParser.getLong(dataObject, "start_time"));
        }

        if (dataObject.has("archiving")) {
            boolean archiving = JsonMapParser.getBoolean(dataObject, "archiving");
            attachment.setArchiving(archiving);
        }

        attachment.setType(AVChatType.typeOfValue(JsonMapParser.getInt(dataObject, "calltype")));
        attachment.setDuration(JsonMapParser.getInt(dataObject, "duration"));

        // toJson(false) stores the exact state here, so a Canceled record round-trips. Without
        // this key it would come back as Missed, because Canceled is written under the missed id.
        if (dataObject.has("state_local")) { // 优先使用本地标识的状态
            int stateValue = JsonMapParser.getInt(dataObject, "state_local");
            attachment.setState(AVChatRecordState.stateOfValue(stateValue));
        }

        JSONArray jsonArray = JsonMapParser.getJSONArray(dataObject, "ids");
        if (jsonArray != null) {
            List<String> ids = new ArrayList<>(jsonArray.length());

            String from = JsonMapParser.getString(dataObject, "from");
            // Each entry equal to "from" moves to the front and the others keep their order. For
            // example, ids ["b","c","a"] with from "a" become ["a","b","c"], and with no match the
            // order is unchanged.
            for (int index = 0; index < jsonArray.length(); index++) {
                String item = JsonMapParser.getStringAt(jsonArray, index);
                if (item != null && item.equals(from)) {
                    ids.add(0, item);
                } else {
                    ids.add(item);
                }
            }

            attachment.setIds(ids);
        }

        // ext
        attachment.setExtendMessage(JsonMapParser.getString(dataObject, "ext"));

        return attachment;
    }

    @Override
    public String toJson(boolean send) {
        // Produces {"id": ..., "data": {...}}, the shape parseFromJson reads. type and ids must be
        // non-null here.
        JSONObject jsonObject = new JSONObject();

        JsonMapParser.put(jsonObject, "channel", channel);
        JsonMapParser.put(jsonObject, "time", time);
        JsonMapParser.put(jsonObject, "start_time", startTime);
        JsonMapParser.put(jsonObject, "calltype", type.getValue());
        JsonMapParser.put(jsonObject, "duration", duration);
        JsonMapParser.put(jsonObject, "multi_user", multiUser);
        JsonMapParser.put(jsonObject, "archiving", archiving);

        JSONArray jsonArray = new JSONArray();
        for (String id : ids) {
            jsonArray.put(id);
        }

        JsonMapParser.put(jsonObject, "ids", jsonArray);

        // Only the non-send form carries the exact state, as state_local, with 0 when the state is
        // unset. The sent form exposes only the coarse id below.
        if (!send) {
            JsonMapParser.put(jsonObject, "state_local", state == null ? 0 : state.getValue());
        }

        if (!TextUtils.isEmpty(extendMessage)) {
            JsonMapParser.put(jsonObject, "ext", extendMessage);
        }

        JSONObject bodyObject = new JSONObject();
        int id;
        // Missed and Canceled share the missed id and Rejected has its own. Every other state,
        // Success included, is written under the bill id.
        switch (state) {
            case Missed:
            case Canceled:
                id = NotificationType.NetCallMiss.getValue();
                break;
            case Rejected:
                id = NotificationType.NetCallReject.getValue();
                break;
            default:
                id = NotificationType.NetCallBill.getValue();
                break;
        }

        JsonMapParser.put(bodyObject, "id", id);
        JsonMapParser.put(bodyObject, "data", jsonObject);

        return bodyObject.toString();
    }

    public PropertyMap toPacket() {
        PropertyMap properties = new PropertyMap();
        // Key 2 holds the caller. Key 1 holds the other party: the second id when the current
        // account is the caller, otherwise the current account. A caller-side record therefore
        // needs at least two ids.
        properties.put(2, getIds().get(0));
        properties.put(0, 0);
        if (NimClient.getAccount().equals(getIds().get(0))) {
            properties.put(1, getIds().get(1));
        } else {
            properties.put(1, NimClient.getAccount());
        }
        // A zero channel is replaced by a freshly generated id; any other channel is sent as its
        // decimal string.
        properties.put(11, channel == 0 ? IdGenerator.newId() : String.valueOf(channel));
        properties.put(8, 7);
        properties.put(7, getTime());
        properties.put(13, 1);
        properties.put(10, toJson(false));
        return properties;
    }
}
