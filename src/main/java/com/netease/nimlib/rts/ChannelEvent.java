/*
 * Serializable pair of an RTS common event and a long timestamp, both fixed at construction and
 * exposed only through getters.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;

import java.io.Serializable;

public class ChannelEvent implements Serializable {

    private long timestamp;
    private RTSCommonEvent event;

    public ChannelEvent(long timestamp, RTSCommonEvent event) {
        this.timestamp = timestamp;
        this.event = event;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public RTSCommonEvent getEvent() {
        return event;
    }
}
