package com.netease.nimlib.avchat.protocol.response.impl;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;

/**
 * A peer's control command, pushed to the others of the chat (command 9): the chat, the sender
 * and the command.
 */
@ResponseID(service = 9, command = {9})
public class AVChatControlPacket extends Response {
    private long chatId;
    private String account;
    private byte controlCommand;

    @Override
    public void unpackBody(Unpack unpack) {
        chatId = unpack.popLong();
        account = unpack.popString();
        controlCommand = (byte) unpack.popInt();
    }

    public long getChatId() {
        return chatId;
    }

    public String getAccount() {
        return account;
    }

    public byte getControlCommand() {
        return controlCommand;
    }
}
