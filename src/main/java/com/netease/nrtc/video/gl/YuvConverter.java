package com.netease.nrtc.video.gl;

import android.opengl.GLES20;

/**
 * GL state for reading frames back as YUV: a drawer and the framebuffer it draws into. Made and
 * released on a thread with a current EGL context.
 */
public class YuvConverter {
    private final GlRectDrawer drawer = new GlRectDrawer();
    private final int[] frameBuffer = new int[1];

    public YuvConverter() {
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
    }

    public void release() {
        drawer.release();
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
    }
}
