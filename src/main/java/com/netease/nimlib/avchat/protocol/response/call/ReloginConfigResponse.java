package com.netease.nimlib.avchat.protocol.response.call;

import com.netease.nimlib.biz.response.NetResponse;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;

/**
 * The reply to a ReloginConfigRequest: the chat's new servers, in the session config's JSON.
 */
@ResponseID(service = 9, command = {17})
public class ReloginConfigResponse extends NetResponse {
    private String config;

    @Override
    public void unpackBody(Unpack unpack) {
        config = unpack.popString();
    }

    public String getConfig() {
        return config;
    }
}
