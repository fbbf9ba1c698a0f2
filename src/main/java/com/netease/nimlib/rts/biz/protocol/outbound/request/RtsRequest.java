package com.netease.nimlib.rts.biz.protocol.outbound.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.rts.service.impl.RTSServiceImpl;

/**
 * An RTS request: its command and the body RTSServiceImpl packed for it.
 */
public class RtsRequest extends Request {
    private final byte commandId;
    private final Packer body;

    public RtsRequest(byte commandId, Packer body) {
        this.commandId = commandId;
        this.body = body;
    }

    @Override
    public byte getServiceId() {
        return RTSServiceImpl.SERVICE_ID;
    }

    @Override
    public byte getCommandId() {
        return commandId;
    }

    @Override
    public Packer packRequest() {
        return body;
    }
}
