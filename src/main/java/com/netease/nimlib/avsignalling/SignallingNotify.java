package com.netease.nimlib.avsignalling;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.push.packet.property.PropertyMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A signalling push: its command says the kind, its body is a count and that many properties,
 * each a channel (keys 1-9, the members as a JSON array of MemberInfo objects) and, for the
 * invite kinds, an event in that channel (keys 10-19).
 */
@ResponseID(service = SignallingNotify.SERVICE_ID, command = {
        SignallingNotify.ONLINE, SignallingNotify.OFFLINE, SignallingNotify.MEMBER_UPDATE,
        SignallingNotify.OTHER_CLIENT_INVITE_ACK, SignallingNotify.SYNC_CHANNEL_LIST})
public class SignallingNotify extends Response {
    public static final int SERVICE_ID = 15;

    public static final int ONLINE = 1;
    public static final int OFFLINE = 2;
    public static final int MEMBER_UPDATE = 3;
    public static final int OTHER_CLIENT_INVITE_ACK = 4;
    public static final int SYNC_CHANNEL_LIST = 5;

    public static final int CHANNEL_NAME = 1;
    public static final int CHANNEL_ID = 2;
    public static final int CHANNEL_TYPE = 3;
    public static final int CHANNEL_EXT = 4;
    public static final int CREATE_TIME = 5;
    public static final int EXPIRE_TIME = 6;
    public static final int CREATOR = 7;
    public static final int CHANNEL_STATUS = 8;
    public static final int MEMBERS = 9;

    public static final int EVENT_TYPE = 10;
    public static final int FROM = 11;
    public static final int CUSTOM_INFO = 12;
    public static final int TIME = 13;
    public static final int TO = 14;
    public static final int REQUEST_ID = 15;
    /** "1" or "0"; absent when the event has no push config */
    public static final int NEED_PUSH = 16;
    public static final int PUSH_TITLE = 17;
    public static final int PUSH_CONTENT = 18;
    /** a JSON object */
    public static final int PUSH_PAYLOAD = 19;

    private final List<PropertyMap> items = new ArrayList<>();

    @Override
    public void unpackBody(Unpack unpack) {
        for (int count = unpack.popInt(); count > 0; count--) {
            items.add(unpack.popProperty());
        }
    }

    public List<PropertyMap> getItems() {
        return items;
    }
}
