package com.netease.nimlib.sdk.rts.constant;

/**
 * What an RTS notification tells.
 */
public enum RTSEventType {
    /** the callee accepted the session */
    CALLEE_ACK_AGREE,
    /** the callee rejected the session */
    CALLEE_ACK_REJECT,
    /** another client of this account accepted the incoming session */
    CALLEE_ONLINE_CLIENT_ACK_AGREE,
    /** another client of this account rejected the incoming session */
    CALLEE_ONLINE_CLIENT_ACK_REJECT,
    PEER_HANG_UP,
    CONTROL_NOTIFICATION,
    /** the accounts of the session's members and their uids */
    NOTIFY_ACCOUNT_ID_MAPPING
}
