package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;

import java.util.List;

/**
 * A session as the app sees it.
 */
public interface RTSData {
    /**
     * The peer of a one-to-one session; null for a multi-user one.
     */
    String getAccount();

    List<RTSTunnelType> getTunnelTypes();

    long getChannelId();

    /**
     * The id the manager's calls take: generated here for a one-to-one session, the name of a
     * multi-user one.
     */
    String getLocalSessionId();

    long getTimeTag();

    /**
     * The caller's extendMessage of RTSNotifyOption.
     */
    String getExtra();
}
