package com.netease.nrtc.engine.rawapi;

/**
 * Per-user figures the statistics monitor keeps over a session.
 */
public class RtcStatistics implements Cloneable {
    public long uid;
    public long joinedTimestamp;
    public long sessionDuration;
}
