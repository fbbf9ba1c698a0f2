package com.netease.nimlib.ysf.service;

import com.netease.nimlib.sdk.ysf.YsfService;
import com.netease.nimlib.service.AbstractService;

/**
 * The SDK's YsfService, registered by the YSF plugin, and the ids of the YSF packets on the link.
 */
public class YsfServiceImpl extends AbstractService implements YsfService {
    public static final int SERVICE_ID = 101;
    /** request: long timetag of the last message had; reply: YsfSyncResponse */
    public static final int COMMAND_SYNC = 1;
    /** request: the message (JSON text); reply: YsfMsgReplyResponse */
    public static final int COMMAND_MSG = 2;
    /** push: YsfMsgReplyNotify, a message from the customer service */
    public static final int COMMAND_MSG_REPLY_NOTIFY = 3;
    /** request: long session id; reply: YsfLeaveSessionResponse */
    public static final int COMMAND_LEAVE_SESSION = 4;
    /** push: YsfSessionEndNotify */
    public static final int COMMAND_SESSION_END_NOTIFY = 5;
}
