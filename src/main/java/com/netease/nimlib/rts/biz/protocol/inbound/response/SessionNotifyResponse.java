package com.netease.nimlib.rts.biz.protocol.inbound.response;

import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.rts.service.impl.RTSServiceImpl;

/**
 * An incoming session, in CreateSessionResponse's layout; its account is the caller.
 */
@ResponseID(service = RTSServiceImpl.SERVICE_ID, command = {RTSServiceImpl.CMD_SESSION_NOTIFY})
public class SessionNotifyResponse extends CreateSessionResponse {
}
