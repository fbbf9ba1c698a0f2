/*
 * Decodes the hang-up push's channel and account, in that order; RtsResponseHandler turns them
 * into a PEER_HANG_UP event for the observer of that channel.
 */
package com.netease.nimlib.rts.biz.protocol.inbound.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.rts.service.impl.RTSServiceImpl;

/**
 * The peer hung up: the channel and the peer's account.
 */
@ResponseID(service = RTSServiceImpl.SERVICE_ID, command = {RTSServiceImpl.CMD_CLOSE_NOTIFY})
public class SessionCloseNotifyResponse extends Response {
    private long channelId;
    private String account;

    @Override
    public void unpackBody(Unpack unpack) {
        // The channel is a long read first; the account follows as a length-prefixed string, which
        // is null for a negative length.
        channelId = unpack.popLong();
        account = unpack.popString();
    }

    public long getChannelId() {
        return channelId;
    }

    public String getAccount() {
        return account;
    }
}
