package com.netease.nimlib.sdk.rts.model;

/**
 * The proxy the tunnels of later sessions go through.
 */
public class RTSNetworkProxy {
    public String scheme;
    public String userName;
    public String userPassword;
    public String host;
    public int port;
}
