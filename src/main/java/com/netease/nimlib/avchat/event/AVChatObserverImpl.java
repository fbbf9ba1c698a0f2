/*
 * Implements the AVChat observer service by forwarding each observe call to the matching static
 * list in AVChatEventDispatcher, passing the register flag through unchanged; because those lists
 * are static, every instance of this service shares one set of registrations.
 */
package com.netease.nimlib.avchat.event;

import com.netease.nimlib.avchat.AVChatObserver;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nimlib.service.AbstractService;

import java.util.Map;

public class AVChatObserverImpl extends AbstractService implements AVChatObserver {
    @Override
    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        AVChatEventDispatcher.CALLEE_ACK.register(observer, register);
    }

    /**
     * Hang-up observers share the list that dispatch fills with any AVChatCommonEvent not matched
     * by an earlier branch.
     */
    @Override
    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        AVChatEventDispatcher.HANG_UP.register(observer, register);
    }

    @Override
    public void observeControlNotification(Observer<AVChatControlEvent> observer, boolean register) {
        AVChatEventDispatcher.CONTROL.register(observer, register);
    }

    @Override
    public void observeOnlineAckNotification(Observer<AVChatOnlineAckEvent> observer, boolean register) {
        AVChatEventDispatcher.ONLINE_ACK.register(observer, register);
    }

    /**
     * These observers get any Map that dispatch receives.
     */
    @Override
    public void observeUserAccountUidMappingNotification(Observer<Map<String, Long>> observer, boolean register) {
        AVChatEventDispatcher.UID_MAPPING.register(observer, register);
    }
}
