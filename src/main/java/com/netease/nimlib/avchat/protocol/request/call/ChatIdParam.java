package com.netease.nimlib.avchat.protocol.request.call;

import com.netease.nimlib.push.packet.property.Property;

/**
 * A chat's id as a request's property (key 1).
 */
public class ChatIdParam extends Property {
    public ChatIdParam(long chatId) {
        put(1, chatId);
    }
}
