/*
 * Collects the arguments of a signalling call. The constructor takes the three required values,
 * chained setters fill the optional ones, and build checks the required values before creating a
 * CallParam. Setters can be called in any order and more than once, with the last value winning.
 * Nothing is validated until build, so a builder with bad values can be configured without error.
 */
package com.netease.nimlib.sdk.avsignalling.builder;

import android.text.TextUtils;

import com.netease.nimlib.avsignalling.param.CallParam;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.avsignalling.model.SignallingPushConfig;

/**
 * 该类为创建 CallParam 实例， 其中 channelType、accountId、requestId 必传
 */
public class CallParamBuilder {

    private ChannelType channelType;
    private String accountId;
    private String requestId;
    private String channelName;
    private String channelExt;
    /**
     * If never set, selfUid stays 0 and offlineEnable stays false, the Java defaults, and build
     * passes those values on.
     */
    private long selfUid;
    private boolean offlineEnable;
    private String customInfo;
    private SignallingPushConfig pushConfig;

    public CallParamBuilder(ChannelType channelType, String accountId, String requestId) {
        this.channelType = channelType;
        this.accountId = accountId;
        this.requestId = requestId;
    }

    /**
     * 呼叫操作 channelName 为非必传参数
     */
    public CallParamBuilder channelName(String channelName) {
        this.channelName = channelName;
        return this;
    }

    /**
     * 呼叫操作 channelExt 为非必传参数
     */
    public CallParamBuilder channelExt(String channelExt) {
        this.channelExt = channelExt;
        return this;
    }

    /**
     * 呼叫操作 selfUid 为非必传参数
     */
    public CallParamBuilder selfUid(long selfUid) {
        this.selfUid = selfUid;
        return this;
    }

    /**
     * 呼叫操作 offlineEnable 为非必传参数
     */
    public CallParamBuilder offlineEnabled(boolean offlineEnable) {
        this.offlineEnable = offlineEnable;
        return this;
    }

    /**
     * 呼叫操作 customInfo 为非必传参数
     */
    public CallParamBuilder customInfo(String customInfo) {
        this.customInfo = customInfo;
        return this;
    }

    /**
     * 呼叫操作 pushConfig 为非必传参数
     */
    public CallParamBuilder pushConfig(SignallingPushConfig pushConfig) {
        this.pushConfig = pushConfig;
        return this;
    }

    public CallParam build() {
        // Throws IllegalArgumentException when channelType is null, or when accountId or requestId
        // is null or empty. TextUtils.isEmpty treats both cases alike, so "" fails just as null
        // does.
        if (channelType == null || TextUtils.isEmpty(accountId) || TextUtils.isEmpty(requestId)) {
            throw new IllegalArgumentException("CallParamBuilder  illegal , (channelType , accountId , requestId) parameters must not null");
        }
        // Unset optional strings and pushConfig are passed as null. The builder keeps its values
        // afterwards, so build can be called again to make another CallParam with the same
        // settings.
        return new CallParam(channelType, accountId, requestId, channelName, channelExt, selfUid, offlineEnable, customInfo, pushConfig);
    }

}
