package com.netease.nimlib.sdk.avsignalling;

import com.netease.nimlib.apt.annotation.NIMService;
import com.netease.nimlib.service.ServiceInterface;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avsignalling.event.ChannelCommonEvent;
import com.netease.nimlib.sdk.avsignalling.event.InviteAckEvent;
import com.netease.nimlib.sdk.avsignalling.event.MemberUpdateEvent;
import com.netease.nimlib.sdk.avsignalling.event.SyncChannelListEvent;

import java.util.ArrayList;

/**
 * Each method registers when observe is true and unregisters when false. Offline and
 * sync-channel-list events arrive as a list in one callback; the others arrive one event at a
 * time.
 */
@ServiceInterface
@NIMService("音视频信令服务观察者")
public interface SignallingServiceObserver {

    /**
     * 注册监听成员通道数据变化。
     *
     * @param observe true: 注册监听。 false: 取消注册监听。
     */
    void observeMemberUpdateNotification(Observer<MemberUpdateEvent> observer, boolean observe);

    /**
     * 注册离线消息监听接收。
     *
     * @param observe true: 注册监听。 false: 取消注册监听。
     */
    void observeOfflineNotification(Observer<ArrayList<ChannelCommonEvent>> observer, boolean observe);

    /**
     * 注册在线消息监听接收。
     *
     * @param observe true: 注册监听。 false: 取消注册监听。
     */
    void observeOnlineNotification(Observer<ChannelCommonEvent> observer, boolean observe);

    /**
     * 注册其他端接受邀请确认监听
     *
     * @param observe true: 注册监听。 false: 取消注册监听
     */
    void observeOtherClientInviteAckNotification(Observer<InviteAckEvent> observer, boolean observe);

    /**
     * 注册同步频道列表通知。
     *
     * @param observe true: 注册监听。 false: 取消注册监听。
     */
    void observeSyncChannelListNotification(Observer<ArrayList<SyncChannelListEvent>> observer, boolean observe);
}
