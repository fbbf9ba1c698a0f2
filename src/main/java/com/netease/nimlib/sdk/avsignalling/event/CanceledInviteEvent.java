/*
 * Wraps a base signalling event and adds the invitee account and request id of a cancelled invite,
 * while every inherited getter reads from the wrapped event.
 */
package com.netease.nimlib.sdk.avsignalling.event;

public class CanceledInviteEvent extends ChannelCommonEvent {
    private String toAccount;
    private String requestId;

    public CanceledInviteEvent(SignallingEvent commonEvent, String toAccount, String requestId) {
        super(commonEvent);
        this.toAccount = toAccount;
        this.requestId = requestId;
    }

    public String getToAccount() {
        return toAccount;
    }

    public String getRequestId() {
        return requestId;
    }
}
