package com.netease.nrtc.sdk.common;

/**
 * A raw frame handed to the byte-based frame filter. format is 1 (I420) or 13 (NV21); dataMirror
 * optionally holds a mirrored copy for the local preview when dualInput is set.
 */
public class VideoFrame {
    public byte[] data;
    public byte[] dataMirror;
    public int dataLen;
    public int format;
    public int width;
    public int height;
    public int rotation;
    public boolean dualInput;
}
