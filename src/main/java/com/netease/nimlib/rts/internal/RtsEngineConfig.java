package com.netease.nimlib.rts.internal;

import java.util.List;

/**
 * A login to the data tunnel of a session.
 */
public class RtsEngineConfig {
    public String userId;
    /** "host:port" of each tunnel server */
    public List<String> serverAddresses;
    public String token;
    public long channelId;
    public byte[] encryptToken;
    public int encryptType;
    public boolean recordData;
    public RtsProxyConfig proxy;

    public static class RtsProxyConfig {
        public String scheme;
        public String userName;
        public String userPassword;
        public String host;
        public int port;
    }
}
