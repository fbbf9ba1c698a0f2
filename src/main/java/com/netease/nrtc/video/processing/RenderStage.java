package com.netease.nrtc.video.processing;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.channel.SenderRenderer;

/**
 * Keeps the frame as it was captured, before any filter, while the local preview draws.
 */
public class RenderStage implements FrameStage {
    private final SenderRenderer renderer;

    public RenderStage(SenderRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public VideoFrame process(FrameContext context, VideoFrame frame) {
        if (renderer.isFrameEnabled()) {
            frame.retain();
            context.setRawFrame(frame);
        }
        return frame;
    }
}
