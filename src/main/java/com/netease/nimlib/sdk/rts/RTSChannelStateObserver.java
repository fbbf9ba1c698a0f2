package com.netease.nimlib.sdk.rts;

import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;

/**
 * The state of a session's tunnels, each call naming the session's local id and the tunnel.
 */
public interface RTSChannelStateObserver {
    /**
     * The tunnel's server answered the login: code 200, or the error.
     */
    void onConnectResult(String localSessionId, RTSTunnelType tunType, long channelId, int code, String recordFile);

    /**
     * The tunnel carries data between the members now.
     */
    void onChannelEstablished(String localSessionId, RTSTunnelType tunType);

    void onUserJoin(String localSessionId, RTSTunnelType tunType, String account);

    void onUserLeave(String localSessionId, RTSTunnelType tunType, String account, int event);

    void onDisconnectServer(String localSessionId, RTSTunnelType tunType);

    void onError(String localSessionId, RTSTunnelType tunType, int code);

    void onNetworkStatusChange(String localSessionId, RTSTunnelType tunType, int value);
}
