/*
 * One synced channel the logged-in account is in, holding the channel's base info and members
 * through ChannelFullInfo.
 */
package com.netease.nimlib.sdk.avsignalling.event;

import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;
import com.netease.nimlib.sdk.avsignalling.model.ChannelFullInfo;
import com.netease.nimlib.sdk.avsignalling.model.MemberInfo;

import java.util.ArrayList;

/**
 * 同步的频道：登录账号所在的一个频道及其成员
 */
public class SyncChannelListEvent extends ChannelFullInfo {
    /**
     * Arguments pass unchanged to ChannelFullInfo.
     */
    public SyncChannelListEvent(ChannelBaseInfo channelBaseInfo, ArrayList<MemberInfo> members) {
        super(channelBaseInfo, members);
    }
}
