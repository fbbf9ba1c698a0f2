/*
 * Heartbeat tracker whose name can be changed, and whose pending events can be taken one at a
 * time, oldest first.
 */
package com.netease.yunxin.report.sdk.tracker;

import android.text.TextUtils;

import com.netease.yunxin.report.sdk.event.AbsEvent;

public class HeartbeatEventTracker extends AbsEventTracker {

    private String eventName = "heartbeat";

    @Override
    public String eventName() {
        return eventName;
    }

    public void setEventName(String eventName){
        // A null or empty name is ignored and the previous name is kept.
        if(TextUtils.isEmpty(eventName)){
            return;
        }
        this.eventName = eventName;
    }

    public AbsEvent getAvailableEvent() {
        if (!onceList.isEmpty()) {
            // Removing the event here means toJson will never collect it.
            return onceList.remove(0);
        }
        return null;
    }

}
