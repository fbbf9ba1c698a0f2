package com.netease.nimlib.avchat.protocol.response.impl;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;

import java.util.List;
import java.util.Map;

/**
 * The reply to a call (command 1): the chat id, the server's time, the caller's uid in the
 * channel, the callee, the channel's custom info and session config, the members, and the uid
 * of each account of the call.
 */
@ResponseID(service = 9, command = {1})
public class AVChatCallRequestPacket extends Response {
    private long chatId;
    private long timeTag;
    private long peerUid;
    private String account;
    private String customInfo;
    private String sessionId;
    private List<String> members;
    private Map<String, Long> peerTimestamps;

    @Override
    public void unpackBody(Unpack unpack) {
        chatId = unpack.popLong();
        timeTag = unpack.popLong();
        peerUid = unpack.popLong();
        account = unpack.popString();
        customInfo = unpack.popString();
        sessionId = unpack.popString();
        members = AVChatBasePacket.popStrings(unpack);
        peerTimestamps = AVChatBasePacket.popUidMap(unpack);
    }

    public long getChatId() {
        return chatId;
    }

    public long getTimeTag() {
        return timeTag;
    }

    public long getPeerUid() {
        return peerUid;
    }

    public String getAccount() {
        return account;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<String> getMembers() {
        return members;
    }

    public Map<String, Long> getPeerTimestamps() {
        return peerTimestamps;
    }
}
