package com.netease.nimlib.biz.response;

import com.netease.nimlib.push.packet.pack.Unpack;

/**
 * A reply as Request.onResponse gets it. As itself it is a reply whose body nobody reads: the
 * result code alone. Replies with a body that the request reads subclass it.
 */
public class NetResponse extends Response {
    @Override
    public void unpackBody(Unpack unpack) {
    }
}
