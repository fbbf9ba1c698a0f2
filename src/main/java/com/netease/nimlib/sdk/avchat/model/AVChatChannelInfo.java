package com.netease.nimlib.sdk.avchat.model;

/**
 * A room the server created.
 */
public interface AVChatChannelInfo {
    /** the server's time of the creation, in ms */
    long getTimetagMs();
}
