package com.netease.nimlib.document.protocol.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.document.DMServiceImpl;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * A document command on one document id: query it (CMD_QUERY_SINGLE) or delete it (CMD_DELETE).
 */
public class DocIdRequest extends Request {
    private final byte commandId;
    private final String msgId;

    public DocIdRequest(byte commandId, String msgId) {
        this.commandId = commandId;
        this.msgId = msgId;
    }

    @Override
    public byte getServiceId() {
        return DMServiceImpl.SERVICE_ID;
    }

    @Override
    public byte getCommandId() {
        return commandId;
    }

    @Override
    public Packer packRequest() {
        return new Packer().putString(msgId);
    }
}
