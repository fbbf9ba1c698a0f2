package com.netease.nimlib.rts;

import com.netease.nimlib.sdk.Observer;

/**
 * The RTS notifications from the IM server, each as a ChannelEvent whose timestamp is the channel
 * id of the session it concerns; on the main thread.
 */
public interface RTSObserver {
    void observeEvent(Observer<ChannelEvent> observer, boolean register);
}
