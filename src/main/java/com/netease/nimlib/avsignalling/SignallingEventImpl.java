/*
 * Builds an immutable event from one pushed property map, reading the channel keys through
 * ChannelInfo and the event keys 10 to 13 from the same map; getters return those values
 * unchanged.
 */
package com.netease.nimlib.avsignalling;

import com.netease.nimlib.push.packet.property.PropertyMap;
import com.netease.nimlib.sdk.avsignalling.constant.SignallingEventType;
import com.netease.nimlib.sdk.avsignalling.event.SignallingEvent;
import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;

/**
 * The common part of an event that a signalling push carries.
 */
class SignallingEventImpl implements SignallingEvent {
    private final ChannelBaseInfo channelBaseInfo;
    private final String fromAccountId;
    private final String customInfo;
    private final SignallingEventType eventType;
    private final long time;

    SignallingEventImpl(PropertyMap item) {
        // The channel and event keys live in one map, so the same item feeds both ChannelInfo and
        // this event.
        channelBaseInfo = new ChannelInfo(item);
        fromAccountId = item.getString(SignallingNotify.FROM);
        customInfo = item.getString(SignallingNotify.CUSTOM_INFO);
        // Event type is narrowed from long to int before retrieval, like the channel type.
        eventType = SignallingEventType.retrieval((int) item.getLong(SignallingNotify.EVENT_TYPE));
        // Time is kept as the raw long the push carried.
        time = item.getLong(SignallingNotify.TIME);
    }

    @Override
    public ChannelBaseInfo getChannelBaseInfo() {
        return channelBaseInfo;
    }

    @Override
    public String getFromAccountId() {
        return fromAccountId;
    }

    @Override
    public String getCustomInfo() {
        return customInfo;
    }

    @Override
    public SignallingEventType getEventType() {
        return eventType;
    }

    @Override
    public long getTime() {
        return time;
    }
}
