package com.netease.nimlib.avchat.protocol.response.impl;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;

/**
 * A peer hung up, pushed to the others of the chat (command 7): the chat, who hung up and the
 * server's time of it.
 */
@ResponseID(service = 9, command = {7})
public class AVChatHangUpPacket extends Response {
    private long chatId;
    private String account;
    private long timeTag;

    @Override
    public void unpackBody(Unpack unpack) {
        chatId = unpack.popLong();
        account = unpack.popString();
        timeTag = unpack.popLong();
    }

    public long getChatId() {
        return chatId;
    }

    public String getAccount() {
        return account;
    }

    public long getTimeTag() {
        return timeTag;
    }
}
