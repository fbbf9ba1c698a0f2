package com.netease.nimlib.sdk.avchat.constant;

/**
 * What an AVChat event reports.
 */
public enum AVChatEventType {
    /** the callee accepted */
    CALLEE_ACK_AGREE,
    /** the callee rejected */
    CALLEE_ACK_REJECT,
    /** the callee is in another call */
    CALLEE_ACK_BUSY,
    /** another client of this account accepted the incoming call */
    CALLEE_ONLINE_CLIENT_ACK_AGREE,
    /** another client of this account rejected the incoming call */
    CALLEE_ONLINE_CLIENT_ACK_REJECT,
    PEER_HANG_UP,
    CONTROL_NOTIFICATION
}
