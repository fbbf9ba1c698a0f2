/*
 * Holds a channel's fixed properties as a read-only bean; fields and constructor are protected, so
 * only subclasses or same-package code can fill them in.
 */
package com.netease.nimlib.sdk.avsignalling.model;

import com.netease.nimlib.sdk.avsignalling.constant.ChannelStatus;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;

import java.io.Serializable;

public class ChannelBaseInfo implements Serializable {
    //频道名称
    protected String channelName;
    //频道Id
    protected String channelId;
    //频道类型
    protected ChannelType type;
    //扩展字段
    protected String channelExt;
    //频道创建时间戳
    protected long createTimestamp;
    //频道过期时间戳
    protected long expireTimestamp;

    /**
     * The constructor sets nothing, so this stays null unless a subclass or same-package code
     * assigns it.
     */
    protected ChannelStatus channelStatus;
    //频道创建者账号
    protected String creatorAccountId;

    /**
     * Leaves strings and enums null and both timestamps at 0.
     */
    protected ChannelBaseInfo() {
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelId() {
        return channelId;
    }

    public ChannelType getType() {
        return type;
    }

    public String getChannelExt() {
        return channelExt;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public long getExpireTimestamp() {
        return expireTimestamp;
    }

    public String getCreatorAccountId() {
        return creatorAccountId;
    }

    public ChannelStatus getChannelStatus() {
        return channelStatus;
    }
}
