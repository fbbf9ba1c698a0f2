/*
 * Holds an NV21 frame as a single ByteBuffer of calcBufferSize(13, width, height) bytes, with the
 * same reference-count and release-callback scheme as JavaI420Buffer. It does no image processing
 * itself. Conversion to I420, cropping, scaling and mirroring go through a temporary I420 buffer,
 * and rotation converts and rotates in one YuvHelper call. Every transformed result is therefore
 * an I420 buffer.
 */
package com.netease.nrtc.video.frame;

import com.netease.nrtc.engine.impl.JniCommon;
import com.netease.nrtc.engine.impl.RefCountDelegate;
import com.netease.nrtc.sdk.common.YuvHelper;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.yunxin.base.annotation.Keep;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Keep
public class JavaNV21Buffer implements VideoFrame.Buffer {
    private final ByteBuffer data;
    private final int width;
    private final int height;
    private final RefCountDelegate refCount;

    private JavaNV21Buffer(ByteBuffer data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.refCount = new RefCountDelegate(releaseCallback);
    }

    /**
     * Takes the ByteBuffer as it is, with no copy and no size check; releaseCallback decides how
     * it is disposed of once released.
     */
    @Keep
    public static JavaNV21Buffer wrap(ByteBuffer byteBuffer, int width, int height, Runnable releaseCallback) {
        return new JavaNV21Buffer(byteBuffer, width, height, releaseCallback);
    }

    /**
     * Copies the array into a new native buffer, so data must hold at least calcBufferSize(13,
     * width, height) bytes or put throws. The copy belongs to the new buffer and is freed on
     * release.
     */
    @Keep
    public static JavaNV21Buffer wrap(byte[] data, int width, int height) {
        // NOTE 取巧了，byte[] -> Native ByteBuffer，能否优化下
        int size = VideoUtils.calcBufferSize(13, width, height);
        ByteBuffer buffer = JniCommon.allocateNativeByteBuffer(size);
        ((Buffer) buffer).rewind();
        buffer.put(data, 0, size);
        return new JavaNV21Buffer(buffer, width, height, () -> releaseNativeBuffer(buffer));
    }

    private static void releaseNativeBuffer(ByteBuffer buffer) {
        JniCommon.freeNativeByteBuffer(buffer);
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
    public int getFormat() {
        // NV21
        return 13;
    }

    /**
     * The cast holds because toFormat(1) returns the I420 buffer made by cropScaleToI420.
     */
    @Override
    public VideoFrame.I420Buffer toI420() {
        return (VideoFrame.I420Buffer) toFormat(1);
    }

    @Override
    public VideoFrame.Buffer toFormat(int format) {
        if (getFormat() == format) {
            retain();
            return this;
        }

        switch (format) {
            case 1: // I420
                return cropScaleToI420(0, 0, width, height, width, height);
            default:
                throw new IllegalArgumentException("toFormat unsupported format:" + getFormat() + " -> " + format);
        }
    }

    /**
     * Converts with YuvHelper into a newly allocated scaleWidth x scaleHeight I420 buffer.
     * toFormat passes the full frame with no scaling, so there it is a plain format conversion.
     */
    private VideoFrame.Buffer cropScaleToI420(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        JavaI420Buffer i420 = JavaI420Buffer.allocate(scaleWidth, scaleHeight);
        YuvHelper.NV21ToI420WithCropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight,
                data, width, height,
                i420.getDataY(), i420.getStrideY(),
                i420.getDataU(), i420.getStrideU(),
                i420.getDataV(), i420.getStrideV());

        return i420;
    }

    @Override
    public void retain() {
        refCount.retain();
    }

    @Override
    public void release() {
        refCount.release();
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // The intermediate I420 buffer is released once the operation returns. A zero-copy crop
        // result took its own reference on it, so the result stays valid.
        VideoFrame.I420Buffer i420Buffer = toI420();

        VideoFrame.Buffer ret = i420Buffer.cropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
        i420Buffer.release();

        return ret;
    }

    @Override
    public VideoFrame.Buffer mirror(boolean xMirror, boolean yMirror) {
        if (xMirror || yMirror) {

            VideoFrame.I420Buffer i420Buffer = toI420();

            VideoFrame.Buffer ret = i420Buffer.mirror(xMirror, yMirror);
            i420Buffer.release();

            return ret;

        } else {
            retain();
            return this;
        }
    }

    @Override
    public VideoFrame.Buffer rotate(int degree) {
        // An angle of 0 returns this retained. Other angles are normalized as in
        // JavaI420Buffer.rotateFrame and produce an I420 buffer whose dimensions are swapped for
        // 90 and 270.
        if (degree == 0) {
            retain();
            return this;
        }

        int rotateWidth = getWidth();
        int rotateHeight = getHeight();

        if (degree < 0) {
            degree = 360 + degree % 360;
        }
        final int normalizedDegree = degree % 360;

        if (90 == normalizedDegree || 270 == normalizedDegree) {
            rotateWidth = getHeight();
            rotateHeight = getWidth();
        }

        JavaI420Buffer ret = JavaI420Buffer.allocate(rotateWidth, rotateHeight);
        // One call reads the whole NV21 buffer as format 13, with the crop set to the full width
        // and height, and writes the rotated I420 planes.
        YuvHelper.ConverToI420(data, data.capacity(), ret.getDataY(), ret.getStrideY(), ret.getDataU(), ret.getStrideU(),
                ret.getDataV(), ret.getStrideV(), 0, 0, width, height, width, height, degree, 13);

        return ret;
    }

    @Override
    public void toBytes(byte[] destBuffer) {
        int notNV21TotalBytes = VideoUtils.calcBufferSize(13, width, height);
        if (destBuffer == null || destBuffer.length < notNV21TotalBytes) {
            return;
        }

        ((Buffer) data).rewind();
        data.get(destBuffer, 0, notNV21TotalBytes);
    }
}
