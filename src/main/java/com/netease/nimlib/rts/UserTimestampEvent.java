/*
 * RTS common event that also exposes the per-account timestamp map of its SessionInfo, read from
 * the inherited data field on every call.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.sdk.rts.constant.RTSEventType;
import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;

import java.util.Map;

public class UserTimestampEvent extends RTSCommonEvent {

    public UserTimestampEvent(RTSEventType eventType, SessionInfo data) {
        super(eventType, data);
    }

    public Map<String, Long> getUserTimestamps() {
        return data.getUserTimestamps();
    }
}
