package com.netease.nimlib.rts.biz.protocol.inbound.response;

import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.rts.service.impl.RTSServiceImpl;

/**
 * The session joined, in CreateSessionResponse's layout.
 */
@ResponseID(service = RTSServiceImpl.SERVICE_ID, command = {RTSServiceImpl.CMD_JOIN})
public class JoinSessionResponse extends CreateSessionResponse {
}
