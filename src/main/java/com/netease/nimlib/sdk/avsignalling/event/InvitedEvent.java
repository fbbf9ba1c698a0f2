/*
 * Carries an incoming invitation: channel and sender data come from the wrapped event, and this
 * class adds the invitee account, the request id and the push settings sent with the invite.
 */
package com.netease.nimlib.sdk.avsignalling.event;

import com.netease.nimlib.sdk.avsignalling.model.SignallingPushConfig;

public class InvitedEvent extends ChannelCommonEvent {
    private String toAccountId;
    private String requestId;
    private SignallingPushConfig pushConfig;

    public InvitedEvent(SignallingEvent commonEvent, String toAccountId, String requestId, SignallingPushConfig pushConfig) {
        super(commonEvent);
        this.toAccountId = toAccountId;
        this.requestId = requestId;
        this.pushConfig = pushConfig;
    }

    public String getToAccountId() {
        return toAccountId;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Returns whatever was passed to the constructor, null included.
     */
    public SignallingPushConfig getPushConfig() {
        return pushConfig;
    }
}
