/*
 * A read-only view of an engine VideoFrame for renderers. The pixel buffer is wrapped once at
 * construction through AVChatBuffer.wrap, while rotation, timestamp and rotated size are read from
 * the frame on each call.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.VideoFrame;

public class AVChatVideoFrame {

    private final VideoFrame frame;

    private final AVChatBuffer buffer;

    public AVChatVideoFrame(VideoFrame frame) {
        this.frame = frame;
        buffer = AVChatBuffer.wrap(frame.getBuffer());
    }

    public AVChatBuffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return frame.getRotation();
    }

    public long getTimestampMs() {
        return frame.getTimestampMs();
    }

    public int getRotatedWidth() {
        return frame.getRotatedWidth();
    }

    public int getRotatedHeight() {
        return frame.getRotatedHeight();
    }

    /**
     * retain and release act on the wrapped engine frame itself, so each retain should be paired
     * with a release.
     */
    public void retain() {
        frame.retain();
    }

    public void release() {
        frame.release();
    }

}
