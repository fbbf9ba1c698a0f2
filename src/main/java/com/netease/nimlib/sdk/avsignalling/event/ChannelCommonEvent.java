/*
 * Decorates another SignallingEvent by forwarding every interface getter to it, so subclasses only
 * add their own fields on top of the shared channel, sender, custom info, type and time.
 */
package com.netease.nimlib.sdk.avsignalling.event;

import com.netease.nimlib.sdk.avsignalling.constant.SignallingEventType;
import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;

public class ChannelCommonEvent implements SignallingEvent {
    private SignallingEvent commonEvent;

    /**
     * The constructor is package-private, so only classes in this package can build one; a null
     * event is stored as given and makes every getter throw NullPointerException.
     */
    ChannelCommonEvent(SignallingEvent commonEvent) {
        this.commonEvent = commonEvent;
    }

    @Override
    public ChannelBaseInfo getChannelBaseInfo() {
        return commonEvent.getChannelBaseInfo();
    }

    @Override
    public String getFromAccountId() {
        return commonEvent.getFromAccountId();
    }

    @Override
    public String getCustomInfo() {
        return commonEvent.getCustomInfo();
    }

    @Override
    public SignallingEventType getEventType() {
        return commonEvent.getEventType();
    }

    @Override
    public long getTime() {
        return commonEvent.getTime();
    }
}
