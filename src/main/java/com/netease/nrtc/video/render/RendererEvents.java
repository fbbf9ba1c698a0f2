package com.netease.nrtc.video.render;

/**
 * What a render view reports about the frames it draws.
 */
public interface RendererEvents {
    void onFirstFrameRendered();

    void onRenderFps(int fps);

    void onFrameResolutionChanged(int width, int height, int rotation);
}
