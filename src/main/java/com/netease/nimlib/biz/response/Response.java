package com.netease.nimlib.biz.response;

import com.netease.nimlib.push.packet.pack.Unpack;

/**
 * A packet from the IM server: a reply to a request (its serial) or a push (serial 0). Each
 * subclass declares its ids with @ResponseID, has a public no-argument constructor and reads its
 * body in unpackBody, which runs only for result code 200.
 */
public abstract class Response {
    public static final short SUCCESS = 200;

    private byte serviceId;
    private byte commandId;
    private int serial;
    private short resCode;

    public void setHeader(byte serviceId, byte commandId, int serial, short resCode) {
        this.serviceId = serviceId;
        this.commandId = commandId;
        this.serial = serial;
        this.resCode = resCode;
    }

    public abstract void unpackBody(Unpack unpack);

    public byte getServiceId() {
        return serviceId;
    }

    public byte getCommandId() {
        return commandId;
    }

    public int getSerial() {
        return serial;
    }

    public short getResCode() {
        return resCode;
    }

    public boolean isSuccess() {
        return resCode == SUCCESS;
    }
}
