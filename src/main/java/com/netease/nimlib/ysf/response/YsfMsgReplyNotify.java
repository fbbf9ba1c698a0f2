package com.netease.nimlib.ysf.response;

import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.ysf.service.YsfServiceImpl;

/**
 * A message the customer service sends in a session, in the body of YsfMsgReplyResponse.
 */
@ResponseID(service = YsfServiceImpl.SERVICE_ID, command = {YsfServiceImpl.COMMAND_MSG_REPLY_NOTIFY})
public class YsfMsgReplyNotify extends YsfMsgReplyResponse {
}
