package com.netease.nrtc.video.processing;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.channel.SenderRenderer;

/**
 * Sets up the local preview: it turns the frame upright for the display and, for a mirrored
 * source, mirrors it. The pixels are mirrored before they are turned, so the turn goes the other
 * way. The preview shows the filtered frame only with the new-style filter on; otherwise it shows
 * the raw capture.
 */
public class PreviewStage implements FrameStage {
    private final SenderRenderer renderer;

    public PreviewStage(SenderRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public VideoFrame process(FrameContext context, VideoFrame frame) {
        if (!renderer.isFrameEnabled()) {
            return frame;
        }
        int upright = context.getUprightRotation();
        context.setRenderRotation(context.isMirrorEnabled() ? (360 - upright) % 360 : upright);
        context.setRawForRender(!context.isFrameFilterNew());
        return frame;
    }
}
