package com.netease.nrtc.sdk.common.statistics;

/**
 * Link figures of one user, as percent loss and ms.
 */
public class NetStats {
    public int audioLostRate;
    public int videoLostRate;
    public int rtt;
}
