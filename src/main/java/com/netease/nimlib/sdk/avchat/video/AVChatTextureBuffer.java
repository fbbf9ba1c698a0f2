/*
 * Wraps an engine texture buffer for GPU-side frames, exposing its texture id and transform matrix
 * and mapping the engine's texture type onto a local enum.
 */
package com.netease.nimlib.sdk.avchat.video;

import android.graphics.Matrix;

import com.netease.nrtc.sdk.video.VideoFrame;

public class AVChatTextureBuffer extends AVChatBuffer {

    private final VideoFrame.TextureBuffer buffer;

    AVChatTextureBuffer(VideoFrame.TextureBuffer buffer) {
        super(buffer);
        this.buffer = buffer;
    }

    public Type getType() {
        switch (buffer.getType()) {
            case OES:
                return Type.OES;
            case RGB:
                return Type.RGB;
            // Any engine type other than OES or RGB is reported as OES.
            default:
                return Type.OES;
        }
    }

    public int getTextureId() {
        return buffer.getTextureId();
    }

    public Matrix getTransformMatrix() {
        return buffer.getTransformMatrix();
    }

    /**
     * Each constant stores a fixed integer that getGlTarget returns, named as the OpenGL texture
     * target for that type.
     */
    enum Type {
        OES(36197),
        RGB(3553);

        private final int glTarget;

        private Type(int glTarget) {
            this.glTarget = glTarget;
        }

        public int getGlTarget() {
            return glTarget;
        }
    }
}
