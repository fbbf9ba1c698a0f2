/*
 * Carries a control command's text and its session, with its event type fixed to
 * CONTROL_NOTIFICATION.
 */
package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.rts.SessionInfo;
import com.netease.nimlib.sdk.rts.constant.RTSEventType;

/**
 * A control command a member of the session sent.
 */
public class RTSControlEvent extends RTSCommonEvent {
    private final String commandInfo;

    public RTSControlEvent(SessionInfo data, String commandInfo) {
        // Callers supply only the session and the command text.
        super(RTSEventType.CONTROL_NOTIFICATION, data);
        this.commandInfo = commandInfo;
    }

    public String getCommandInfo() {
        return commandInfo;
    }
}
