/*
 * Adds received and decoded packet counts, overall and per period, to the per-user figures.
 */
package com.netease.nrtc.engine.rawapi;

public class VideoRxStatistics extends RtcStatistics {
    public int receivePacketCount;
    public int decodedPacketCount;
    public int receivePacketCountPeriod;
    public int decodedPacketCountPeriod;
}
