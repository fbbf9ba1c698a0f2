/*
 * Exposes I420 planes owned by native code to Java, paired with a native handle whose reference
 * count governs their lifetime. The native side constructs it, and the constructor immediately
 * takes a reference. retain and release then map one to one onto AddRef and ReleaseRef on that
 * handle. All image operations reuse the static helpers in JavaI420Buffer, and toBytes copies row
 * by row so stride padding is dropped.
 */
package com.netease.nrtc.video.frame;

import com.netease.nrtc.engine.impl.JniCommon;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Keep
class WrappedNativeI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final int strideY;
    private final ByteBuffer dataU;
    private final int strideU;
    private final ByteBuffer dataV;
    private final int strideV;
    /**
     * Passed unchanged to JniCommon.AddRef and ReleaseRef; it is never dereferenced on the Java
     * side.
     */
    private final long nativeHandle;

    @CalledByNative
    @Keep
    WrappedNativeI420Buffer(
            int width, int height, ByteBuffer dataY, int strideY,
            ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV, long nativeHandle) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.strideY = strideY;
        this.dataU = dataU;
        this.strideU = strideU;
        this.dataV = dataV;
        this.strideV = strideV;
        this.nativeHandle = nativeHandle;
        // The Java object takes its own reference on creation, so one matching release is needed
        // to give it back.
        retain();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ByteBuffer getDataY() {
        // Fresh slices give each caller an independent position over the native memory.
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideU;
    }

    @Override
    public int getStrideV() {
        return strideV;
    }

    @Override
    @Keep
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public int getFormat() {
        // I420
        return 1;
    }

    @Override
    public VideoFrame.Buffer toFormat(int format) {
        if (getFormat() == format) {
            retain();
            return this;
        }

        switch (format) {
            case 13: // NV21
                // Uses the shared JavaI420Buffer helper, which returns this buffer with an extra
                // reference if conversion fails.
                return JavaI420Buffer.toNV21(this);
            default:
                throw new IllegalArgumentException("toFormat unsupported format:" + format);
        }
    }

    @Override
    public void retain() {
        JniCommon.AddRef(nativeHandle);
    }

    @Override
    public void release() {
        JniCommon.ReleaseRef(nativeHandle);
    }

    @Override
    public VideoFrame.Buffer cropAndScale(
            int cropLeft, int cropTop, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        return JavaI420Buffer.cropAndScaleFrame(this, cropLeft, cropTop, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    @Override
    public VideoFrame.Buffer mirror(boolean xMirror, boolean yMirror) {
        return JavaI420Buffer.mirrorFrame(this, xMirror, yMirror);
    }

    @Override
    public VideoFrame.Buffer rotate(int degree) {
        return JavaI420Buffer.rotateFrame(this, degree);
    }

    /**
     * Writes packed Y, U and V into data, ignoring null or too-short arrays. Unlike
     * JavaI420Buffer.toBytes, it goes through copyPlane, which honors each plane's stride.
     */
    @Override
    public void toBytes(byte[] data) {
        final int chromaHeight = (height + 1) / 2;
        final int chromaWidth = (width + 1) / 2;
        final int chromaSize = chromaWidth * chromaHeight;
        final int uOffset = width * height;
        final int vOffset = uOffset + chromaSize;
        final int notNV21TotalBytes = width * height + chromaWidth * 2 * chromaHeight;
        if (data == null || data.length < notNV21TotalBytes) {
            return;
        }

        // y
        copyPlane(getDataY(), strideY, data, 0, width, height);
        ((Buffer) getDataY()).rewind();
        // u
        copyPlane(getDataU(), strideU, data, uOffset, chromaWidth, chromaHeight);
        ((Buffer) getDataU()).rewind();
        // v
        copyPlane(getDataV(), strideV, data, vOffset, chromaWidth, chromaHeight);
        ((Buffer) getDataV()).rewind();
    }

    /**
     * Copies h rows of w bytes: row r is read from r*stride in src and written at offset + r*w in
     * dst, which drops any padding. With stride 704 and width 640, row 2 is read from 1408 and
     * lands at offset + 1280.
     */
    private static void copyPlane(ByteBuffer src, int stride, byte[] dst, int offset, int w, int h) {
        for (int row = 0; row < h; row++) {
            ((Buffer) src).position(row * stride);
            src.get(dst, offset + row * w, w);
        }
    }
}
