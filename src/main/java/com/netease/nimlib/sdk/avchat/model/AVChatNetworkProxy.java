package com.netease.nimlib.sdk.avchat.model;

/**
 * The proxy the RTC engine's connections go through.
 */
public class AVChatNetworkProxy {
    /** "socks5" */
    public String scheme;
    public String userName;
    public String userPassword;
    public String host;
    public int port;
}
