/*
 * Keeps one static ObserverList per kind of signalling notification and lets apps subscribe to
 * each one through its observe method, which passes the observer and the observe flag straight to
 * register. SignallingNotifyHandler, in the same package, publishes to these package-private
 * fields directly. Because the lists are static, every instance of this service shares the same
 * observers.
 */
package com.netease.nimlib.avsignalling;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avsignalling.SignallingServiceObserver;
import com.netease.nimlib.sdk.avsignalling.event.ChannelCommonEvent;
import com.netease.nimlib.sdk.avsignalling.event.InviteAckEvent;
import com.netease.nimlib.sdk.avsignalling.event.MemberUpdateEvent;
import com.netease.nimlib.sdk.avsignalling.event.SyncChannelListEvent;
import com.netease.nimlib.service.AbstractService;
import com.netease.nimlib.service.ObserverList;

import java.util.ArrayList;

/**
 * The observers of each signalling notification; SignallingNotifyHandler feeds them.
 */
public class SignallingServiceObserverImpl extends AbstractService implements SignallingServiceObserver {
    static final ObserverList<MemberUpdateEvent> MEMBER_UPDATE = new ObserverList<>();
    /**
     * The offline and channel-list observers receive one ArrayList per push rather than one event
     * per item, matching how SignallingNotifyHandler batches those two commands.
     */
    static final ObserverList<ArrayList<ChannelCommonEvent>> OFFLINE = new ObserverList<>();
    static final ObserverList<ChannelCommonEvent> ONLINE = new ObserverList<>();
    static final ObserverList<InviteAckEvent> OTHER_CLIENT_INVITE_ACK = new ObserverList<>();
    static final ObserverList<ArrayList<SyncChannelListEvent>> SYNC_CHANNEL_LIST = new ObserverList<>();

    @Override
    public void observeMemberUpdateNotification(Observer<MemberUpdateEvent> observer, boolean observe) {
        MEMBER_UPDATE.register(observer, observe);
    }

    @Override
    public void observeOfflineNotification(Observer<ArrayList<ChannelCommonEvent>> observer, boolean observe) {
        OFFLINE.register(observer, observe);
    }

    @Override
    public void observeOnlineNotification(Observer<ChannelCommonEvent> observer, boolean observe) {
        ONLINE.register(observer, observe);
    }

    @Override
    public void observeOtherClientInviteAckNotification(Observer<InviteAckEvent> observer, boolean observe) {
        OTHER_CLIENT_INVITE_ACK.register(observer, observe);
    }

    @Override
    public void observeSyncChannelListNotification(Observer<ArrayList<SyncChannelListEvent>> observer, boolean observe) {
        SYNC_CHANNEL_LIST.register(observer, observe);
    }
}
