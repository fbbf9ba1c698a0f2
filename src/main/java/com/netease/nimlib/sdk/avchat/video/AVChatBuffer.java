package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.VideoFrame;

/**
 * The pixels of an AVChatVideoFrame: an AVChatI420Buffer or an AVChatTextureBuffer, or this for a
 * buffer of another kind.
 */
public class AVChatBuffer {
    private final VideoFrame.Buffer buffer;

    AVChatBuffer(VideoFrame.Buffer buffer) {
        this.buffer = buffer;
    }

    static AVChatBuffer wrap(VideoFrame.Buffer buffer) {
        if (buffer instanceof VideoFrame.I420Buffer) {
            return new AVChatI420Buffer((VideoFrame.I420Buffer) buffer);
        }
        if (buffer instanceof VideoFrame.TextureBuffer) {
            return new AVChatTextureBuffer((VideoFrame.TextureBuffer) buffer);
        }
        return new AVChatBuffer(buffer);
    }

    public int getWidth() {
        return buffer.getWidth();
    }

    public int getHeight() {
        return buffer.getHeight();
    }
}
