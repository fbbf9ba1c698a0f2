package com.netease.nimlib.biz.request;

import com.netease.nimlib.push.packet.pack.Packer;

/**
 * A request whose body its sender has packed: the service, the command and that body.
 */
public class PackedRequest extends Request {
    private final byte serviceId;
    private final byte commandId;
    private final Packer body;

    public PackedRequest(byte serviceId, byte commandId, Packer body) {
        this.serviceId = serviceId;
        this.commandId = commandId;
        this.body = body;
    }

    @Override
    public byte getServiceId() {
        return serviceId;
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
