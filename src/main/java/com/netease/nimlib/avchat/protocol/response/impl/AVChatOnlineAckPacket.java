package com.netease.nimlib.avchat.protocol.response.impl;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;

/**
 * Another client of this account answered an incoming call, pushed to the account's other
 * clients (command 12): the chat, its type, the server's time, the answering client's type and
 * whether it agreed.
 */
@ResponseID(service = 9, command = {12})
public class AVChatOnlineAckPacket extends Response {
    private long chatId;
    private int chatType;
    private long timeTag;
    private int clientType;
    private boolean agreed;

    @Override
    public void unpackBody(Unpack unpack) {
        chatId = unpack.popLong();
        chatType = unpack.popInt();
        timeTag = unpack.popLong();
        clientType = unpack.popInt();
        agreed = unpack.popInt() == 1;
    }

    public long getChatId() {
        return chatId;
    }

    public int getChatType() {
        return chatType;
    }

    public long getTimeTag() {
        return timeTag;
    }

    public int getClientType() {
        return clientType;
    }

    public boolean isAgreed() {
        return agreed;
    }
}
