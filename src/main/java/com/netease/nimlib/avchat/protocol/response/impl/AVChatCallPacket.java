package com.netease.nimlib.avchat.protocol.response.impl;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.List;
import java.util.Map;

/**
 * An incoming call, pushed to the callee (command 2): the chat, the server's time, the chat
 * type, the caller, the callee's uid in the channel, the custom info and session config, the
 * members, the caller's notify option, whether it comes from the offline store, and the uid of
 * each account of the call.
 */
@ResponseID(service = 9, command = {2})
public class AVChatCallPacket extends Response {
    private long chatId;
    private long timeTag;
    private int chatType;
    private String account;
    private long peerUid;
    private String customInfo;
    private String sessionId;
    private List<String> members;
    private AVChatNotifyOption notifyOption;
    private boolean offline;
    private Map<String, Long> peerTimestamps;

    @Override
    public void unpackBody(Unpack unpack) {
        chatId = unpack.popLong();
        timeTag = unpack.popLong();
        chatType = unpack.popInt();
        account = unpack.popString();
        peerUid = unpack.popLong();
        customInfo = unpack.popString();
        sessionId = unpack.popString();
        members = AVChatBasePacket.popStrings(unpack);
        notifyOption = AVChatBasePacket.popNotifyOption(unpack);
        offline = unpack.popInt() == 1;
        peerTimestamps = AVChatBasePacket.popUidMap(unpack);
    }

    public long getChatId() {
        return chatId;
    }

    public long getTimeTag() {
        return timeTag;
    }

    public int getChatType() {
        return chatType;
    }

    public String getAccount() {
        return account;
    }

    public long getPeerUid() {
        return peerUid;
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

    public AVChatNotifyOption getNotifyOption() {
        return notifyOption;
    }

    public boolean isOffline() {
        return offline;
    }

    public Map<String, Long> getPeerTimestamps() {
        return peerTimestamps;
    }
}
