/*
 * Read-only view of a signalling event; implementations supply each value, and getEventType tells
 * which kind of event it is.
 */
package com.netease.nimlib.sdk.avsignalling.event;

import com.netease.nimlib.sdk.avsignalling.constant.SignallingEventType;
import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;

/**
 * 信令事件：所在频道、发起者、自定义信息、事件类型及时间
 */
public interface SignallingEvent {
    ChannelBaseInfo getChannelBaseInfo();

    String getFromAccountId();

    String getCustomInfo();

    SignallingEventType getEventType();

    long getTime();
}
