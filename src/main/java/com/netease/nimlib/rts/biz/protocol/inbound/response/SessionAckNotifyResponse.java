package com.netease.nimlib.rts.biz.protocol.inbound.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.rts.service.impl.RTSServiceImpl;

/**
 * A callee answered a session: the channel, the callee's account, whether it accepted and the kind
 * of client it answered on. The caller gets it, and so do the callee's other clients.
 */
@ResponseID(service = RTSServiceImpl.SERVICE_ID, command = {RTSServiceImpl.CMD_ACK_NOTIFY})
public class SessionAckNotifyResponse extends Response {
    private long channelId;
    private String account;
    private boolean agree;
    private int clientType;

    @Override
    public void unpackBody(Unpack unpack) {
        channelId = unpack.popLong();
        account = unpack.popString();
        agree = unpack.popInt() == 1;
        clientType = unpack.popInt();
    }

    public long getChannelId() {
        return channelId;
    }

    public String getAccount() {
        return account;
    }

    public boolean isAgree() {
        return agree;
    }

    public int getClientType() {
        return clientType;
    }
}
