package com.netease.nimlib.avchat.protocol.request.impl;

import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.Collection;

/**
 * Call (command 1): the chat type, the callees, the notify option and the turn detect results.
 * The reply is an AVChatCallRequestPacket.
 */
public class AVChatCallRequest extends AVChatRequest {
    private final int chatType;
    private final Collection<String> accounts;
    private final AVChatNotifyOption notifyOption;

    public AVChatCallRequest(int chatType, Collection<String> accounts, AVChatNotifyOption notifyOption, String turnResults) {
        super(1, putNotifyOption(putStrings(new Packer().putInt(chatType), accounts), notifyOption).putString(turnResults));
        this.chatType = chatType;
        this.accounts = accounts;
        this.notifyOption = notifyOption;
    }

    public int getChatType() {
        return chatType;
    }

    public Collection<String> getAccounts() {
        return accounts;
    }

    public AVChatNotifyOption getNotifyOption() {
        return notifyOption;
    }

    /**
     * A receipt is owed for a reply no one waits for; the core drops the reply of an aborted
     * request before any handler sees it, so each reply that reaches the handler is awaited.
     */
    public boolean needsReceipt() {
        return false;
    }
}
