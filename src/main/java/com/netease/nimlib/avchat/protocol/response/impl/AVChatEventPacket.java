package com.netease.nimlib.avchat.protocol.response.impl;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;

import java.util.Map;

/**
 * A room event (command 15), the answer to a uid mapping query: the account of each uid asked
 * for.
 */
@ResponseID(service = 9, command = {15})
public class AVChatEventPacket extends Response {
    private Map<String, Long> uids;

    @Override
    public void unpackBody(Unpack unpack) {
        uids = AVChatBasePacket.popUidMap(unpack);
    }

    /** the account to uid map */
    public Object getEvent() {
        return uids;
    }
}
