package com.netease.nrtc.sdk.video;

import android.graphics.Matrix;

import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.nrtc.video.frame.JavaNV21Buffer;

import java.nio.ByteBuffer;

/**
 * A video frame: a reference-counted pixel buffer with its rotation (degrees clockwise, a multiple
 * of 90) and timestamp. retain and release act on the buffer.
 */
public class VideoFrame {

    /**
     * Pixel data of one frame. Formats: 1 I420, 13 NV21, 16 texture.
     */
    public interface Buffer {
        int getWidth();

        int getHeight();

        int getFormat();

        /**
         * Returns an I420 copy or view that the caller releases.
         */
        I420Buffer toI420();

        Buffer toFormat(int format);

        void retain();

        void release();

        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);

        Buffer mirror(boolean xMirror, boolean yMirror);

        Buffer rotate(int degree);

        void toBytes(byte[] data);
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    public interface TextureBuffer extends Buffer {
        enum Type {
            OES,
            RGB
        }

        Type getType();

        int getTextureId();

        Matrix getTransformMatrix();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampMs;

    public VideoFrame(Buffer buffer, int rotation, long timestampMs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampMs = timestampMs;
    }

    /**
     * Copies tightly packed I420 (1) or NV21 (13) bytes into a new buffer.
     */
    public static Buffer asBuffer(byte[] data, int format, int width, int height) throws IllegalAccessException {
        switch (format) {
            case 1:
                return JavaI420Buffer.fromBytes(data, width, height);
            case 13:
                return JavaNV21Buffer.wrap(data, width, height);
            default:
                throw new IllegalAccessException("unsupported format " + format);
        }
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
    }

    public void retain() {
        buffer.retain();
    }

    public void release() {
        buffer.release();
    }
}
