/*
 * Adapts app-side rendering: the engine's onFrame is final here and wraps each incoming VideoFrame
 * in an AVChatVideoFrame before passing it to the subclass's onFrame.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.ExternalVideoRender;
import com.netease.nrtc.sdk.video.VideoFrame;

/**
 * @discussion 使用方继承AVChatExternalVideoRender，当数据被渲染时onFrame()将被调用。
 */
public abstract class AVChatExternalVideoRender extends ExternalVideoRender {
    @Override
    public abstract boolean initialize();

    @Override
    public void release() {
        super.release();
    }

    @Override
    public final void onFrame(VideoFrame frame) {
        onFrame(new AVChatVideoFrame(frame));
    }

    public abstract void onFrame(AVChatVideoFrame frame);
}
