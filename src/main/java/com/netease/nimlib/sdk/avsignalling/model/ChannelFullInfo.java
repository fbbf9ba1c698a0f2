/*
 * Combines a ChannelBaseInfo with the channel's member list; each channel getter forwards to the
 * stored base info, so replacing it through setChannelBaseInfo changes what they all return.
 */
package com.netease.nimlib.sdk.avsignalling.model;

import com.netease.nimlib.sdk.avsignalling.constant.ChannelStatus;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 频道信息
 */
public class ChannelFullInfo implements Serializable {
    private ChannelBaseInfo channelBaseInfo;
    private ArrayList<MemberInfo> members;

    public ChannelFullInfo(ChannelBaseInfo channelBaseInfo, ArrayList<MemberInfo> members) {
        // Rejecting null here lets the forwarding getters call channelBaseInfo without a check.
        if (channelBaseInfo == null) {
            throw new NullPointerException("channelBaseInfo is null");
        }
        this.channelBaseInfo = channelBaseInfo;
        // members may be null; getMembers handles that case.
        this.members = members;
    }

    public String getChannelName() {
        return channelBaseInfo.getChannelName();
    }

    public String getChannelId() {
        return channelBaseInfo.getChannelId();
    }

    public ChannelType getType() {
        return channelBaseInfo.getType();
    }

    public String getChannelExt() {
        return channelBaseInfo.getChannelExt();
    }

    public long getCreateTimestamp() {
        return channelBaseInfo.getCreateTimestamp();
    }

    public long getExpireTimestamp() {
        return channelBaseInfo.getExpireTimestamp();
    }

    public String getCreatorAccountId() {
        return channelBaseInfo.getCreatorAccountId();
    }

    public ChannelStatus getChannelStatus() {
        return channelBaseInfo.getChannelStatus();
    }

    public ArrayList<MemberInfo> getMembers() {
        // With no list stored, a new empty list is returned on each call and not kept, so adding
        // to it does not change this object.
        if (members == null) {
            return new ArrayList<>();
        }
        // The stored list itself is returned, so changes made through it alter this object.
        return members;
    }

    public ChannelBaseInfo getChannelBaseInfo() {
        return channelBaseInfo;
    }

    public void setChannelBaseInfo(ChannelBaseInfo channelBaseInfo) {
        this.channelBaseInfo = channelBaseInfo;
    }

    public void setMembers(ArrayList<MemberInfo> members) {
        this.members = members;
    }

}
