package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

/**
 * The attachment of a call record message.
 */
public interface AVChatAttachment extends MsgAttachment {
    AVChatType getType();

    boolean isMultiUser();

    /** in seconds */
    int getDuration();

    AVChatRecordState getState();

    String getExtendMessage();

    /**
     * The attachment's JSON; with send true, only what the server is to store.
     */
    String toJson(boolean send);
}
