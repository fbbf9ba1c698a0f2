package com.netease.nrtc.video.gl;

/**
 * Draws a frame held in GL textures into the current viewport. Calls belong on the GL thread.
 */
public interface GlDrawer {
    /**
     * yuvTextures are the Y, U and V planes as luminance textures; texMatrix maps the viewport's
     * texture coordinates into them.
     */
    void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
                 int viewportX, int viewportY, int viewportWidth, int viewportHeight);

    void release();
}
