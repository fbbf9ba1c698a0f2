package com.netease.nimlib.rts.protocol.packet.response.model;

import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;

import java.util.List;

/**
 * How a session's tunnel is reached, as the IM server gives it: the data tunnel's server
 * addresses ("host:port") and this client's token for them; the audio tunnel's config for the
 * RTC engine (JSON, as RtcConfigBuilder reads it).
 */
public class TunnelInfo {
    private final RTSTunnelType tunnelType;
    private final List<String> serverAddresses;
    private final String token;
    private final String config;

    public TunnelInfo(RTSTunnelType tunnelType, List<String> serverAddresses, String token, String config) {
        this.tunnelType = tunnelType;
        this.serverAddresses = serverAddresses;
        this.token = token;
        this.config = config;
    }

    public RTSTunnelType getTunnelType() {
        return tunnelType;
    }

    public List<String> getServerAddresses() {
        return serverAddresses;
    }

    public String getToken() {
        return token;
    }

    public String getConfig() {
        return config;
    }
}
