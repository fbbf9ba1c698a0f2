package com.netease.nimlib.biz.request;

import com.netease.nimlib.biz.response.NetResponse;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * A request to the IM server: its service and command ids and its packed body. Sent through
 * RequestSender (the reply goes to the handler of its Response class and completes the future),
 * or through RequestDispatcher (the reply comes back to onResponse).
 */
public abstract class Request {
    public abstract byte getServiceId();

    public abstract byte getCommandId();

    public abstract Packer packRequest();

    /**
     * The reply to a request sent through RequestDispatcher, on the link's thread. A request that
     * times out or whose link closes gets a NetResponse with code 408 or 415.
     */
    public void onResponse(NetResponse response) {
    }
}
