/*
 * Holds audio receive statistics for one stream: accumulated totals, per-period values and jitter
 * buffer figures. It builds on RtcStatistics, whose uid, sessionDuration and joinedTimestamp
 * appear in toString. The fields are plain public ints set by callers, and the class itself only
 * formats them and copies them through clone.
 */
package com.netease.nrtc.engine.rawapi;

public class VoiceRxStatistics extends RtcStatistics {
    public int stuckTimeInterval;

    // accumulated totals
    public int gapPacketCount;
    public int outOfDatePacketCount;
    public int normalPacketCount;
    public int plcPacketCount;
    public int freezeSessionRate;

    // values within the current period
    public int gapPacketCountPeriod;
    public int outOfDatePacketCountPeriod;
    public int normalPacketCountPeriod;
    public int plcPacketCountPeriod;
    public int freezeSessionRatePeriod;

    // jitter buffer status
    public int jbFramelistSize;
    public int jbFramelistEffSize;
    public int jbFramelistEffSize95;
    public int jbEffLevel;

    public int jbNormal;
    public int jbPlc;
    public int jbCng;
    public int jbBlank;
    public int jbFec;
    public int jbMiss;
    public int jbDelay;

    public int jbLoss400;
    public int jbPutInPktNum;



    /**
     * The text uses short labels, such as "timeout" for outOfDatePacketCountPeriod and "freeze"
     * for freezeSessionRatePeriod. It leaves out jbFramelistEffSize95 and jbLoss400.
     */
    @Override
    public String toString() {
        return "VoiceRxStat{" +
                "uid=" + uid +
                ", gapTotal=" + gapPacketCount +
                ", duration=" + sessionDuration +
                ", timeoutTotal=" + outOfDatePacketCount +
                ", joinedTime=" + joinedTimestamp +
                ", normalTotal=" + normalPacketCount +
                ", plcTotal=" + plcPacketCount +
                ", freezeTotal=" + freezeSessionRate +
                ", gap=" + gapPacketCountPeriod +
                ", timeout=" + outOfDatePacketCountPeriod +
                ", normal=" + normalPacketCountPeriod +
                ", plc=" + plcPacketCountPeriod +
                ", freeze=" + freezeSessionRatePeriod +
                ", stuck=" + stuckTimeInterval +
                ", jbFramelistSize=" + jbFramelistSize +
                ", jbFramelistEffSize=" + jbFramelistEffSize +
                ", jbEffLevel=" + jbEffLevel +
                ", jbNormal=" + jbNormal +
                ", jbPlc=" + jbPlc +
                ", jbCng=" + jbCng +
                ", jbBlank=" + jbBlank +
                ", jbFec=" + jbFec +
                ", jbMiss=" + jbMiss +
                ", jbDelay=" + jbDelay +
                ", jbPutInPktNum=" + jbPutInPktNum +
                '}';
    }

    /**
     * Copies through super.clone(), so the int fields declared here are copied by value. If that
     * call throws, the trace is printed and null is returned, so callers must handle a null copy.
     */
    @Override
    public Object clone() {
        Object obj = null;
        try {
            VoiceRxStatistics newobj=(VoiceRxStatistics)super.clone();
            obj=newobj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
}
