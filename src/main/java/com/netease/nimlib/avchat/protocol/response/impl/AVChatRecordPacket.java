/*
 * Unpacks a count-prefixed string list with the shared AVChatBasePacket helper.
 */
package com.netease.nimlib.avchat.protocol.response.impl;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;

import java.util.List;

/**
 * The reply to keep-calling (command 3): the callees still ringing.
 */
@ResponseID(service = 9, command = {3})
public class AVChatRecordPacket extends Response {
    // Null until unpackBody runs; afterwards never null, and empty when the count is zero or
    // negative.
    private List<String> uids;

    @Override
    public void unpackBody(Unpack unpack) {
        uids = AVChatBasePacket.popStrings(unpack);
    }

    public List<String> getUids() {
        return uids;
    }
}
