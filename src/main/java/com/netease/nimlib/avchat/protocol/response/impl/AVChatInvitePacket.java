package com.netease.nimlib.avchat.protocol.response.impl;

import com.netease.nimlib.biz.response.ResponseID;

/**
 * The reply to joining a room (command 14), in the form of a call's reply: the room's chat id,
 * the server's time, the joiner's uid in the channel, the room's creator, the room's extra in
 * place of the custom info, its session config, no members (a room calls nobody), and the uid
 * of each account in the room.
 */
@ResponseID(service = 9, command = {14})
public class AVChatInvitePacket extends AVChatCallRequestPacket {
    /** the extra the room was created with */
    public String getExtra() {
        return getCustomInfo();
    }
}
