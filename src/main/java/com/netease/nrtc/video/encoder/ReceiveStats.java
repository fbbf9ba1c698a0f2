package com.netease.nrtc.video.encoder;

/**
 * A snapshot of one remote video receiver's counters.
 */
public class ReceiveStats {
    public int renderFps;
    public int frameWidth;
    public int frameHeight;
    public int stallTimeMs;
    public long receivedPackets;
    public long decodedPackets;
}
