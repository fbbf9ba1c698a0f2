/*
 * Exposes the Y, U and V planes of an I420 frame and the stride of each, reading straight from the
 * wrapped engine buffer on every call. The package-private constructor means instances are created
 * only within this package.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.VideoFrame;

import java.nio.ByteBuffer;

public class AVChatI420Buffer extends AVChatBuffer {

    private final VideoFrame.I420Buffer buffer;

    AVChatI420Buffer(VideoFrame.I420Buffer buffer) {
        super(buffer);
        this.buffer = buffer;
    }

    public ByteBuffer getDataY() {
        return buffer.getDataY();
    }

    public ByteBuffer getDataU() {
        return buffer.getDataU();
    }

    public ByteBuffer getDataV() {
        return buffer.getDataV();
    }

    public int getStrideY() {
        return buffer.getStrideY();
    }

    public int getStrideU() {
        return buffer.getStrideU();
    }

    public int getStrideV() {
        return buffer.getStrideV();
    }

}
