/*
 * Collects the arguments of an invite into an existing channel. The constructor takes channelId,
 * accountId and requestId, chained setters add custom info, push config and the offline flag, and
 * build validates the required values before creating an InviteParam.
 */
package com.netease.nimlib.sdk.avsignalling.builder;

import android.text.TextUtils;

import com.netease.nimlib.avsignalling.param.InviteParam;
import com.netease.nimlib.sdk.avsignalling.model.SignallingPushConfig;

/**
 * 该类为创建 InviteParam 实例， 其中 channelId、accountId、requestId 必传
 */
public class InviteParamBuilder {

    private String channelId;
    private String accountId;
    private String requestId;
    /**
     * Stays false when offlineEnabled is never called.
     */
    private boolean offlineEnabled;
    private String customInfo;
    private SignallingPushConfig pushConfig;

    public InviteParamBuilder(String channelId, String accountId, String requestId) {
        this.channelId = channelId;
        this.accountId = accountId;
        this.requestId = requestId;
    }

    /**
     * 邀请参数 customInfo 为非必传参数
     */
    public InviteParamBuilder customInfo(String customInfo) {
        this.customInfo = customInfo;
        return this;
    }

    /**
     * 邀请参数 pushConfig 为非必传参数
     */
    public InviteParamBuilder pushConfig(SignallingPushConfig pushConfig) {
        this.pushConfig = pushConfig;
        return this;
    }

    /**
     * 邀请参数 offlineEnabled 为非必传参数
     */
    public InviteParamBuilder offlineEnabled(boolean offlineEnabled) {
        this.offlineEnabled = offlineEnabled;
        return this;
    }

    public InviteParam build() {
        // Fails with IllegalArgumentException when any of the three required strings is null or
        // empty, since TextUtils.isEmpty checks both.
        if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(accountId) || TextUtils.isEmpty(requestId)) {
            throw new IllegalArgumentException("InviteParamBuilder  illegal , (channelId , accountId , requestId) parameters must not null");
        }
        // Here customInfo is passed before offlineEnabled, the reverse of CallParam's constructor
        // order, so keep positions in mind when editing.
        return new InviteParam(channelId, accountId, requestId, customInfo, offlineEnabled, pushConfig);
    }
}
