/*
 * Keeps the observers of channel events in one static list, so every instance and the static
 * notifyEvent share it; notifyEvent wraps the notification with its channel id in a ChannelEvent
 * and hands it to the registered observers.
 */
package com.netease.nimlib.rts.service.impl;

import com.netease.nimlib.rts.ChannelEvent;
import com.netease.nimlib.rts.RTSObserver;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;
import com.netease.nimlib.service.AbstractService;
import com.netease.nimlib.service.ObserverList;

public class RTSObserverImpl extends AbstractService implements RTSObserver {
    private static final ObserverList<ChannelEvent> EVENTS = new ObserverList<>();

    @Override
    public void observeEvent(Observer<ChannelEvent> observer, boolean register) {
        EVENTS.register(observer, register);
    }

    /**
     * Hands a notification of the channel's session to the observers.
     */
    public static void notifyEvent(long channelId, RTSCommonEvent event) {
        EVENTS.notifyObservers(new ChannelEvent(channelId, event));
    }
}
