/*
 * Report event pairing a caller-given timestamp and round-trip time with send figures, plus
 * receive figures set later. It is sent through the cycle reporter.
 */
package com.netease.nrtc.event.quality;

import com.netease.nrtc.stats.RTCStats;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send and receive figures of the session at one moment.
 */
public class QualityEvent extends AbsEvent {
    private final long timestamp;
    private final long rtt;
    private final RTCStats txStats;
    /**
     * Not final because it is filled after construction by setStats; it stays null until then.
     */
    private RTCStats rxStats;

    public QualityEvent(long timestamp, long rtt, RTCStats txStats) {
        this.timestamp = timestamp;
        this.rtt = rtt;
        this.txStats = txStats;
        setTime(System.currentTimeMillis());
    }

    /**
     * Must be called before the event is serialized, or the "rx" entry is missing.
     */
    public void setStats(RTCStats rxStats) {
        this.rxStats = rxStats;
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        // "ts" is the caller's timestamp, separate from the creation time passed to setTime.
        extra.put("ts", timestamp);
        extra.put("rtt", rtt);
        // txStats must be non-null, or extraJson throws NullPointerException.
        extra.put("tx", txStats.toJson());
        // Leaves out "rx" when setStats was never called or was given null.
        if (rxStats != null) {
            extra.put("rx", rxStats.toJson());
        }
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }
}
