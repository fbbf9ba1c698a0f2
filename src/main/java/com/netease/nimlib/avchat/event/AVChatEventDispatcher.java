/*
 * Routes each event object to one of five static observer lists by its runtime class;
 * AVChatObserverImpl registers into these same lists, which decides whom dispatch reaches.
 */
package com.netease.nimlib.avchat.event;

import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nimlib.service.ObserverList;

import java.util.Map;

/**
 * Hands each AVChat event to the observers of its kind (AVChatObserver), on the main thread.
 */
public class AVChatEventDispatcher {
    static final ObserverList<AVChatCalleeAckEvent> CALLEE_ACK = new ObserverList<>();
    static final ObserverList<AVChatOnlineAckEvent> ONLINE_ACK = new ObserverList<>();
    static final ObserverList<AVChatControlEvent> CONTROL = new ObserverList<>();
    static final ObserverList<AVChatCommonEvent> HANG_UP = new ObserverList<>();
    static final ObserverList<Map<String, Long>> UID_MAPPING = new ObserverList<>();

    @SuppressWarnings("unchecked")
    public static void dispatch(Object event) {
        // The tests run in this order and the first match wins, so an object that passes several
        // instanceof tests reaches only the earlier list.
        if (event instanceof AVChatCalleeAckEvent) {
            CALLEE_ACK.notifyObservers((AVChatCalleeAckEvent) event);
        } else if (event instanceof AVChatOnlineAckEvent) {
            ONLINE_ACK.notifyObservers((AVChatOnlineAckEvent) event);
        } else if (event instanceof AVChatControlEvent) {
            CONTROL.notifyObservers((AVChatControlEvent) event);
        } else if (event instanceof AVChatCommonEvent) {
            HANG_UP.notifyObservers((AVChatCommonEvent) event);
        } else if (event instanceof Map) {
            // Any Map lands here; the unchecked cast verifies no key or value types, so observers
            // get the map as it is.
            UID_MAPPING.notifyObservers((Map<String, Long>) event);
        } else {
            // A null event fails every instanceof test and is logged as "no observers for null".
            NimLogger.warn("AVChatEventDispatcher", "no observers for " + event);
        }
    }
}
