package com.netease.nimlib.document.protocol.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.document.DMServiceImpl;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * Asks for a page of the account's documents: the id of the one before the page, then how many.
 */
public class QueryDocListRequest extends Request {
    private final String msgId;
    private final int queryType;

    public QueryDocListRequest(String msgId, int queryType) {
        this.msgId = msgId;
        this.queryType = queryType;
    }

    @Override
    public byte getServiceId() {
        return DMServiceImpl.SERVICE_ID;
    }

    @Override
    public byte getCommandId() {
        return DMServiceImpl.CMD_QUERY_LIST;
    }

    @Override
    public Packer packRequest() {
        return new Packer().putString(msgId).putInt(queryType);
    }
}
