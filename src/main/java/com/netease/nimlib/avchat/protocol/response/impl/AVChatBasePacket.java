package com.netease.nimlib.avchat.protocol.response.impl;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A reply of the AVChat service (service 9) that carries its code alone: accept or reject (4),
 * hang up (6), control (8), net detect upload (10). Lists come as their count and each entry; a
 * uid map as its count and each account with its uid.
 */
@ResponseID(service = 9, command = {4, 6, 8, 10})
public class AVChatBasePacket extends Response {
    @Override
    public void unpackBody(Unpack unpack) {
    }

    static List<String> popStrings(Unpack unpack) {
        List<String> strings = new ArrayList<>();
        for (int count = unpack.popInt(); count > 0; count--) {
            strings.add(unpack.popString());
        }
        return strings;
    }

    static Map<String, Long> popUidMap(Unpack unpack) {
        Map<String, Long> uids = new HashMap<>();
        for (int count = unpack.popInt(); count > 0; count--) {
            String account = unpack.popString();
            uids.put(account, unpack.popLong());
        }
        return uids;
    }

    static AVChatNotifyOption popNotifyOption(Unpack unpack) {
        AVChatNotifyOption option = new AVChatNotifyOption();
        option.extendMessage = unpack.popString();
        option.pushSound = unpack.popString();
        option.forceKeepCalling = unpack.popInt() == 1;
        return option;
    }
}
