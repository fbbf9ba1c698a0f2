/*
 * Carries a channel's base info and its member list after a change, reusing ChannelFullInfo for
 * both.
 */
package com.netease.nimlib.sdk.avsignalling.event;

import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;
import com.netease.nimlib.sdk.avsignalling.model.ChannelFullInfo;
import com.netease.nimlib.sdk.avsignalling.model.MemberInfo;

import java.util.ArrayList;

/**
 * 频道成员变化：频道信息及变化后的成员列表
 */
public class MemberUpdateEvent extends ChannelFullInfo {
    /**
     * Both arguments go to ChannelFullInfo unchanged.
     */
    public MemberUpdateEvent(ChannelBaseInfo channelBaseInfo, ArrayList<MemberInfo> members) {
        super(channelBaseInfo, members);
    }
}
