/*
 * Holds a video frame, built by native code, in one of two forms: three YUV plane buffers with
 * their strides, or an OpenGL texture with its transform matrix. hasBuffers records which
 * constructor ran. In buffer form textureId stays 0, and in texture form every plane is null with
 * stride 0. Both constructors reject a rotation that is not a multiple of 90.
 */
package com.netease.nrtc.video.codec;

import com.netease.nrtc.video.render.RenderCommon;
import com.netease.yunxin.base.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
class WrappedNativeFrame {
    /**
     * Not final and set only by the texture constructor, so buffer frames keep 0.
     */
    public int textureId;
    public final float[] transformMatrix;
    public final boolean hasBuffers;
    private final int width;
    private final int height;
    private int rotation;

    private long timestampNs;

    // Y
    private final ByteBuffer yBuffer;
    private final int yStride;
    // U
    private final ByteBuffer uBuffer;
    private final int uStride;
    // V
    private final ByteBuffer vBuffer;
    private final int vStride;

    @Keep
    WrappedNativeFrame(int width,
                       int height,
                       int rotation,
                       long timestampNs,
                       ByteBuffer yBuffer,
                       int yStride,
                       ByteBuffer uBuffer,
                       int uStride,
                       ByteBuffer vBuffer,
                       int vStride) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;

        this.yBuffer = yBuffer;
        this.yStride = yStride;
        this.uBuffer = uBuffer;
        this.uStride = uStride;
        this.vBuffer = vBuffer;
        this.vStride = vStride;
        this.hasBuffers = true;

        // Negative multiples such as -90 pass, since -90 % 90 is 0; a value such as 45 throws
        // after the fields are already assigned, which aborts construction.
        if (this.rotation % 90 != 0) {
            throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotation);
        }

        // Buffer frames get RenderCommon's vertical flip matrix instead of a caller-supplied one.
        this.transformMatrix = RenderCommon.verticalFlipMatrix();
    }

    @Keep
    WrappedNativeFrame(int width,
                       int height,
                       int rotation,
                       long timestampNs,
                       int textureId,
                       float[] transformMatrix) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;

        this.yBuffer = null;
        this.yStride = 0;
        this.uBuffer = null;
        this.uStride = 0;
        this.vBuffer = null;
        this.vStride = 0;
        this.hasBuffers = false;

        if (this.rotation % 90 != 0) {
            throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotation);
        }

        // The array reference is stored as given, so later writes by the caller show through, and
        // a null matrix is not rejected.
        this.transformMatrix = transformMatrix;
        this.textureId = textureId;
    }
}
