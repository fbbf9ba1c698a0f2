/*
 * An immutable set of values for a call. The constructor stores each argument as given, and each
 * getter returns its field unchanged. Nothing checks or copies the values: null strings, a null
 * pushConfig and a zero selfUid all pass through to whoever reads them.
 */
package com.netease.nimlib.avsignalling.param;

import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.avsignalling.model.SignallingPushConfig;

/**
 * A call: create a channel, join it and invite accountId, as CallParamBuilder built it.
 */
public class CallParam {
    private final ChannelType channelType;
    private final String accountId;
    private final String requestId;
    private final String channelName;
    private final String channelExt;
    private final long selfUid;
    private final boolean offlineEnable;
    private final String customInfo;
    private final SignallingPushConfig pushConfig;

    /**
     * accountId, requestId, channelName and channelExt are consecutive String parameters, and
     * offlineEnable sits next to customInfo, so swapping two of the Strings still compiles and
     * silently mixes up the values. Callers must keep this exact order.
     */
    public CallParam(ChannelType channelType, String accountId, String requestId, String channelName, String channelExt,
                     long selfUid, boolean offlineEnable, String customInfo, SignallingPushConfig pushConfig) {
        this.channelType = channelType;
        this.accountId = accountId;
        this.requestId = requestId;
        this.channelName = channelName;
        this.channelExt = channelExt;
        this.selfUid = selfUid;
        this.offlineEnable = offlineEnable;
        this.customInfo = customInfo;
        this.pushConfig = pushConfig;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelExt() {
        return channelExt;
    }

    public long getSelfUid() {
        return selfUid;
    }

    public boolean isOfflineEnable() {
        return offlineEnable;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public SignallingPushConfig getPushConfig() {
        return pushConfig;
    }
}
