package com.netease.nrtc.video.render;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.yunxin.base.annotation.CalledByNative;

/**
 * Gives the native decoder a handle through which it draws decoded frames on a Java renderer.
 */
public class NativeVideoRenderer {
    public long nativeVideoRenderer;
    private final IVideoRender renderer;

    public NativeVideoRenderer(IVideoRender renderer) {
        this.renderer = renderer;
        this.nativeVideoRenderer = nativeCreateVideoRenderer(this);
    }

    /**
     * Called by native code with each decoded frame; the frame is released afterwards.
     */
    @CalledByNative
    public void renderFrame(VideoFrame frame) {
        renderer.renderFrame(frame);
        frame.release();
    }

    public void dispose() {
        if (nativeVideoRenderer != 0) {
            nativeFreeVideoRenderer(nativeVideoRenderer);
            nativeVideoRenderer = 0;
        }
    }

    private static native long nativeCreateVideoRenderer(NativeVideoRenderer renderer);

    private static native void nativeFreeVideoRenderer(long nativeVideoRenderer);
}
