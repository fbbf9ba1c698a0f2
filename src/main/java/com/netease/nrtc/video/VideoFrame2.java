package com.netease.nrtc.video;

/**
 * One encoded video frame as it is packed for sending or unpacked after receiving. Pooled by
 * FrameOutputQueue, so every field is overwritten before use.
 */
public class VideoFrame2 {
    public byte[] data;
    public int dataLen;
    public int width;
    public int height;
    public int rotation;
    public long timestamp;
    /**
     * 1 for a key frame.
     */
    public byte frameType;
    public byte codecType;
    public byte layerIndex;
    public int extraInfo;
    public boolean keyFrame;
    public boolean lastPacket;
    public int sequenceId;
    public long receiveTimeMs;
    public byte sequence;
    public int flags;
    public int encodeCostTimeMs;
    public int frameCaptureIntervalMs;
}
