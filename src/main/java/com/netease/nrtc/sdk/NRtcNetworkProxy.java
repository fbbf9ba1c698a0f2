package com.netease.nrtc.sdk;

/**
 * A proxy the session connects through, e.g. scheme "socks5".
 */
public class NRtcNetworkProxy {
    public String scheme;
    public String userName;
    public String userPassword;
    public String host;
    public int port;
}
