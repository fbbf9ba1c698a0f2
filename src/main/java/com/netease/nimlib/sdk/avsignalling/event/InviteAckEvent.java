/*
 * Reports a reply to an invite: the wrapped event supplies channel, sender, type and time, while
 * this class adds the invitee, the request id and the InviteAckStatus of the reply.
 */
package com.netease.nimlib.sdk.avsignalling.event;

import com.netease.nimlib.sdk.avsignalling.constant.InviteAckStatus;

public class InviteAckEvent extends ChannelCommonEvent {
    private String toAccountId;
    private String requestId;
    private InviteAckStatus ackStatus;

    /**
     * The toAccount parameter is stored as toAccountId.
     */
    public InviteAckEvent(SignallingEvent commonEvent, String toAccount, String requestId, InviteAckStatus ackStatus) {
        super(commonEvent);
        this.toAccountId = toAccount;
        this.requestId = requestId;
        this.ackStatus = ackStatus;
    }

    public String getToAccountId() {
        return toAccountId;
    }

    public String getRequestId() {
        return requestId;
    }

    public InviteAckStatus getAckStatus() {
        return ackStatus;
    }
}
