/*
 * Pops the fields in body order, a long channel and then two strings, and keeps them for
 * RtsResponseHandler, which wraps the channel and account in a SessionInfo for an RTSControlEvent
 * carrying the command.
 */
package com.netease.nimlib.rts.biz.protocol.inbound.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.rts.service.impl.RTSServiceImpl;

/**
 * A member sent a control command: the channel, the member's account and the command.
 */
@ResponseID(service = RTSServiceImpl.SERVICE_ID, command = {RTSServiceImpl.CMD_CONTROL_NOTIFY})
public class ControlNotifyResponse extends Response {
    private long channelId;
    private String account;
    private String command;

    @Override
    public void unpackBody(Unpack unpack) {
        // A body shorter than this layout makes Unpack throw BufferUnderflowException.
        channelId = unpack.popLong();
        account = unpack.popString();
        command = unpack.popString();
    }

    public long getChannelId() {
        return channelId;
    }

    public String getAccount() {
        return account;
    }

    public String getCommand() {
        return command;
    }
}
