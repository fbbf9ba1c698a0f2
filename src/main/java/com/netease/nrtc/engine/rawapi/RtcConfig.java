package com.netease.nrtc.engine.rawapi;

import java.util.List;

/**
 * What the engine needs to log in to a channel: the channel and user, the servers the channel
 * server gave, encryption and an optional proxy.
 */
public class RtcConfig {
    public long channel;
    public long userId;
    public int userType;
    public int peerUserType;
    public int encrypt_type;
    public byte[] encryptToken;
    public boolean p2p = true;
    public RtcNetworkProxy networkProxy;
    public List<String> turn;
    public List<String> proxy;
    public List<String> reproxy;
}
