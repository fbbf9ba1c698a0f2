package com.netease.nimlib.avchat.protocol.response.impl;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;

/**
 * The reply to creating a room (command 13): the server's time of the creation.
 */
@ResponseID(service = 9, command = {13})
public class AVChatSyncPacket extends Response {
    private long timetag;

    @Override
    public void unpackBody(Unpack unpack) {
        timetag = unpack.popLong();
    }

    public long getTimetag() {
        return timetag;
    }
}
