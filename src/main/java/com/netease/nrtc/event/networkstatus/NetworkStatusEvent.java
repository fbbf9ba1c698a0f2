/*
 * Report event carrying a user id, a quality value and a round-trip time, stamped with its
 * creation time and sent through the cycle reporter.
 */
package com.netease.nrtc.event.networkstatus;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network quality of a user as the media server rates it.
 */
public class NetworkStatusEvent extends AbsEvent {
    private final long uid;
    private final int quality;
    private final int rtt;

    public NetworkStatusEvent(long uid, int quality, int rtt) {
        this.uid = uid;
        this.quality = quality;
        this.rtt = rtt;
        setTime(System.currentTimeMillis());
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        // The uid goes out under the key "user".
        extra.put("user", uid);
        extra.put("quality", quality);
        extra.put("rtt", rtt);
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }
}
