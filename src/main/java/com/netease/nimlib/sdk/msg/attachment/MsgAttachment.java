package com.netease.nimlib.sdk.msg.attachment;

/**
 * The attachment of a message: what a plugin parses out of a message's content.
 */
public interface MsgAttachment {
}
