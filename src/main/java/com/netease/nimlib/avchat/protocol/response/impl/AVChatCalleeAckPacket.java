package com.netease.nimlib.avchat.protocol.response.impl;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;

/**
 * The callee's answer, pushed to the caller (command 5): the chat, the callee, the chat type and
 * whether it agreed.
 */
@ResponseID(service = 9, command = {5})
public class AVChatCalleeAckPacket extends Response {
    private long chatId;
    private String account;
    private int chatType;
    private boolean agreed;

    @Override
    public void unpackBody(Unpack unpack) {
        chatId = unpack.popLong();
        account = unpack.popString();
        chatType = unpack.popInt();
        agreed = unpack.popInt() == 1;
    }

    public long getChatId() {
        return chatId;
    }

    public String getAccount() {
        return account;
    }

    public int getChatType() {
        return chatType;
    }

    public boolean isAgreed() {
        return agreed;
    }
}
