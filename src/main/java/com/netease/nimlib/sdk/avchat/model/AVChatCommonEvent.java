package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;

/**
 * An event of a chat: what happened and the chat it happened to.
 */
public class AVChatCommonEvent {
    private final AVChatEventType event;
    private final AVChatData data;

    public AVChatCommonEvent(AVChatEventType event, AVChatData data) {
        this.event = event;
        this.data = data;
    }

    public AVChatEventType getEvent() {
        return event;
    }

    public long getChatId() {
        return data.getChatId();
    }

    /** the account the event comes from */
    public String getAccount() {
        return data.getAccount();
    }

    public AVChatType getChatType() {
        return data.getChatType();
    }
}
