package com.netease.nimlib.ysf.response;

import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.ysf.service.YsfServiceImpl;

/**
 * The customer service ended a YSF session: the session, in the body of YsfLeaveSessionResponse.
 */
@ResponseID(service = YsfServiceImpl.SERVICE_ID, command = {YsfServiceImpl.COMMAND_SESSION_END_NOTIFY})
public class YsfSessionEndNotify extends YsfLeaveSessionResponse {
}
