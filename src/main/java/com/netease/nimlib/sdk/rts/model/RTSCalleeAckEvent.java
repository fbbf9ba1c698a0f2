package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.rts.SessionInfo;
import com.netease.nimlib.sdk.rts.constant.RTSEventType;

/**
 * The callee's answer to an outgoing session; on an agree, whether the tunnels started.
 */
public class RTSCalleeAckEvent extends RTSCommonEvent {
    private boolean tunReady;

    public RTSCalleeAckEvent(RTSEventType event, SessionInfo data) {
        super(event, data);
    }

    public void setChannelIsReady(boolean ready) {
        tunReady = ready;
    }

    public boolean isTunReady() {
        return tunReady;
    }
}
