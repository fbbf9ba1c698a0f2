package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;

/**
 * A call or room as the app sees it.
 */
public interface AVChatData {
    /** the peer: the callee of an outgoing call, the caller of an incoming one */
    String getAccount();

    AVChatType getChatType();

    /** the chat's id on the server, also the channel of the call */
    long getChatId();

    /** the server's time of the call, in ms */
    long getTimeTag();

    String getExtra();

    String getPushSound();
}
