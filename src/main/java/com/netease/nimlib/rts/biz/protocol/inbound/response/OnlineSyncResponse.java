package com.netease.nimlib.rts.biz.protocol.inbound.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.rts.service.impl.RTSServiceImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The accounts of the members online in a channel that a query asked about: the channel, a count,
 * then each account and its uid.
 */
@ResponseID(service = RTSServiceImpl.SERVICE_ID, command = {RTSServiceImpl.CMD_QUERY_ACCOUNTS})
public class OnlineSyncResponse extends Response {
    private long channelId;
    private final Map<String, Long> accountUids = new HashMap<>();

    @Override
    public void unpackBody(Unpack unpack) {
        channelId = unpack.popLong();
        for (int count = unpack.popInt(); count > 0; count--) {
            accountUids.put(unpack.popString(), unpack.popLong());
        }
    }

    public long getChannelId() {
        return channelId;
    }

    public Map<String, Long> getAccountUids() {
        return accountUids;
    }
}
