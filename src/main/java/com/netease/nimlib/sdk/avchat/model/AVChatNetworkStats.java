package com.netease.nimlib.sdk.avchat.model;

/**
 * The network figures of one user.
 */
public class AVChatNetworkStats {
    /** in percent */
    public int audioLostRate;
    /** in percent */
    public int videoLostRate;
    /** round trip, in ms */
    public int rtt;
}
