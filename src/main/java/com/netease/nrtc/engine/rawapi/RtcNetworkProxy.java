/*
 * Plain holder of a network proxy's scheme, credentials, host and port.
 */
package com.netease.nrtc.engine.rawapi;

public class RtcNetworkProxy {
    public String scheme;
    public String userName;
    public String userPassword;
    public String host;
    public int port;
}
