package com.netease.nrtc.sdk.common.statistics;

/**
 * Audio figures of a user's whole stay in the session.
 */
public class RtcStats {
    public long uid;
    /** Percent of audio packets that were gaps. */
    public int freezeSessionRate;
    public long duration;
}
