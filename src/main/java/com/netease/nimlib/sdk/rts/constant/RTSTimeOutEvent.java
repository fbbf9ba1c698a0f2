package com.netease.nimlib.sdk.rts.constant;

/**
 * A session that nobody answered in time: the callee of an outgoing one, or this client for an
 * incoming one.
 */
public enum RTSTimeOutEvent {
    OUTGOING_TIMEOUT,
    INCOMING_TIMEOUT
}
