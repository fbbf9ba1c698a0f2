/*
 * Maps integer channel status codes to enum constants and back, with retrieve turning a code into
 * its constant.
 */
package com.netease.nimlib.sdk.avsignalling.constant;

public enum ChannelStatus {
    NORMAL(0),
    INVALID(1);

    private int value;

    private ChannelStatus(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }

    public static ChannelStatus retrieve(int v) {
        for (ChannelStatus channelStatus : ChannelStatus.values()) {
            if (channelStatus.getValue() == v) {
                return channelStatus;
            }
        }
        // Any unmatched code falls back here, so retrieve(5) yields NORMAL.
        return NORMAL;
    }
}
