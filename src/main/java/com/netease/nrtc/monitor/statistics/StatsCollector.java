/*
 * Holds the channel id, user id and network type of the current session and writes them into an
 * upload as cid, uid and net. The values arrive only through the listener that getListener
 * returns, so until it fires all three are zero.
 */
package com.netease.nrtc.monitor.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session an upload belongs to, as the engine reports it when it logs in.
 */
public class StatsCollector implements StatsReportItem {
    public interface CollectorListener {
        void onSession(long channelId, long uid, int netType);
    }

    private long channelId;
    private long uid;
    private int netType;

    /**
     * Locks the outer collector, the same monitor appendTo holds, so the three fields change
     * together and are never read half-updated.
     */
    private final CollectorListener listener = (channelId, uid, netType) -> {
        synchronized (StatsCollector.this) {
            StatsCollector.this.channelId = channelId;
            StatsCollector.this.uid = uid;
            StatsCollector.this.netType = netType;
        }
    };

    public CollectorListener getListener() {
        return listener;
    }

    @Override
    public synchronized void appendTo(JSONObject json) throws JSONException {
        json.put("cid", channelId);
        json.put("uid", uid);
        json.put("net", netType);
    }
}
