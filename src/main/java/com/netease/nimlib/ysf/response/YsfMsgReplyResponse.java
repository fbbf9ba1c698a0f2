package com.netease.nimlib.ysf.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.ysf.service.YsfServiceImpl;

/**
 * The reply to a YSF message sent: the session it went into (long) and the message as the server
 * keeps it (string).
 */
@ResponseID(service = YsfServiceImpl.SERVICE_ID, command = {YsfServiceImpl.COMMAND_MSG})
public class YsfMsgReplyResponse extends Response {
    private long sessionId;
    private String message;

    @Override
    public void unpackBody(Unpack unpack) {
        sessionId = unpack.popLong();
        message = unpack.popString();
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getMessage() {
        return message;
    }
}
