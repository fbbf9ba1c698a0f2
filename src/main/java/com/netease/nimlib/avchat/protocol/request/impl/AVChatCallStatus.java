package com.netease.nimlib.avchat.protocol.request.impl;

import com.netease.nimlib.push.packet.pack.Packer;

/**
 * Join a room by name (command 14): the name, live mode and the turn detect results. The reply
 * is an AVChatInvitePacket.
 */
public class AVChatCallStatus extends AVChatRequest {
    public AVChatCallStatus(String channelName, boolean liveMode, String turnResults) {
        super(14, new Packer().putString(channelName).putInt(liveMode ? 1 : 0).putString(turnResults));
    }

    /**
     * Whether the reply goes unread; the core drops the reply of an aborted join before any
     * handler sees it, so each reply that reaches the handler is awaited.
     */
    public boolean isIgnoreResult() {
        return false;
    }
}
