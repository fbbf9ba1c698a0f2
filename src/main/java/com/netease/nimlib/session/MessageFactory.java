package com.netease.nimlib.session;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.push.packet.property.PropertyMap;

public class MessageFactory {
    /**
     * The message a message property describes: 0 session type, 1 receiver, 2 sender, 7 time,
     * 8 message type, 10 attachment, 11 uuid, 13 unread flag (1). The session of a one-to-one
     * message is the other account. A roaming message (one this account had read elsewhere) is
     * never unread. Null when the sender or the uuid is missing.
     */
    public static MessageImpl createMessage(PropertyMap property, boolean roam) {
        String from = property.getString(2);
        String uuid = property.getString(11);
        if (from == null || uuid == null) {
            return null;
        }
        String sessionId = from.equals(NimClient.getAccount()) ? property.getString(1) : from;
        return new MessageImpl(uuid, sessionId, (int) property.getLong(0), from, (int) property.getLong(8),
                property.getLong(7), !roam && property.getLong(13) == 1, property.getString(10));
    }
}
