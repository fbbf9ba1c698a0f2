/*
 * An immutable set of values for an invite. The constructor stores each argument as given with no
 * checks or copies, and the getters return the fields unchanged, so null strings or a null
 * pushConfig reach the reader as they are.
 */
package com.netease.nimlib.avsignalling.param;

import com.netease.nimlib.sdk.avsignalling.model.SignallingPushConfig;

/**
 * An invite of accountId into channelId, as InviteParamBuilder built it.
 */
public class InviteParam {
    private final String channelId;
    private final String accountId;
    private final String requestId;
    private final String customInfo;
    private final boolean offlineEnabled;
    private final SignallingPushConfig pushConfig;

    /**
     * channelId, accountId, requestId and customInfo are four consecutive Strings; a swapped pair
     * compiles without error, so keep the parameter order exact.
     */
    public InviteParam(String channelId, String accountId, String requestId, String customInfo, boolean offlineEnabled,
                       SignallingPushConfig pushConfig) {
        this.channelId = channelId;
        this.accountId = accountId;
        this.requestId = requestId;
        this.customInfo = customInfo;
        this.offlineEnabled = offlineEnabled;
        this.pushConfig = pushConfig;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public boolean isOfflineEnabled() {
        return offlineEnabled;
    }

    public SignallingPushConfig getPushConfig() {
        return pushConfig;
    }
}
