/*
 * Reply body to leaving a YSF session, read as one long session id. YsfSessionEndNotify extends
 * this class, so a pushed session end is read the same way.
 */
package com.netease.nimlib.ysf.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.ysf.service.YsfServiceImpl;

/**
 * The reply to leaving a YSF session: the session left (long).
 */
@ResponseID(service = YsfServiceImpl.SERVICE_ID, command = {YsfServiceImpl.COMMAND_LEAVE_SESSION})
public class YsfLeaveSessionResponse extends Response {
    // 0 until unpackBody has run.
    private long sessionId;

    @Override
    public void unpackBody(Unpack unpack) {
        sessionId = unpack.popLong();
    }

    public long getSessionId() {
        return sessionId;
    }
}
