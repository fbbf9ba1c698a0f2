package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.rts.SessionInfo;
import com.netease.nimlib.sdk.rts.constant.RTSEventType;

/**
 * Another client of this account answered the incoming session; it ends here.
 */
public class RTSOnlineAckEvent extends RTSCommonEvent {
    private final int clientType;

    public RTSOnlineAckEvent(RTSEventType event, SessionInfo data, int clientType) {
        super(event, data);
        this.clientType = clientType;
    }

    /**
     * The kind of client that answered.
     */
    public int getClientType() {
        return clientType;
    }
}
