package com.netease.nimlib.sdk.avchat.model;

/**
 * A captured video frame an observer may filter; what it sets goes back to the engine when it
 * returns true.
 */
public class AVChatVideoFrame {
    public byte[] data;
    /** the data mirrored, for the local preview */
    public byte[] dataMirror;
    public int dataLen;
    public int format;
    public int width;
    public int height;
    public int rotation;
    /** whether data and dataMirror both hold the frame */
    public boolean dualInput;
}
