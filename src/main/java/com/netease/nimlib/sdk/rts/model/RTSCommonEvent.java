package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.rts.SessionInfo;
import com.netease.nimlib.sdk.rts.constant.RTSEventType;

import java.io.Serializable;

/**
 * A notification of a session: its type and the session it concerns.
 */
public class RTSCommonEvent implements Serializable {
    private final RTSEventType event;
    protected final SessionInfo data;
    private String localSessionId;

    public RTSCommonEvent(RTSEventType event, SessionInfo data) {
        this.event = event;
        this.data = data;
    }

    public RTSEventType getEvent() {
        return event;
    }

    /**
     * The session's local id, as the manager's calls take it.
     */
    public String getLocalSessionId() {
        return localSessionId;
    }

    public void setLocalSessionId(String localSessionId) {
        this.localSessionId = localSessionId;
    }
}
