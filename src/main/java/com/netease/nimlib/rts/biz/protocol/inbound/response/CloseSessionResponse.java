package com.netease.nimlib.rts.biz.protocol.inbound.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.rts.service.impl.RTSServiceImpl;

/**
 * The server took the hang-up. Its code is all it carries.
 */
@ResponseID(service = RTSServiceImpl.SERVICE_ID, command = {RTSServiceImpl.CMD_CLOSE})
public class CloseSessionResponse extends Response {
    @Override
    public void unpackBody(Unpack unpack) {
    }
}
