/*
 * Holds an I420 frame as three separate ByteBuffer planes, each with its own stride: Y at full
 * size, and U and V at half width and half height rounded up. Their lifetime is managed through a
 * reference count whose release callback disposes of the backing memory. Buffers come from convert
 * (slicing one packed buffer), wrap (caller-supplied direct planes), allocate (a fresh native
 * block) or fromBytes (copying a packed array). The static cropAndScaleFrame, mirrorFrame,
 * rotateFrame and toNV21 accept any VideoFrame.I420Buffer, so other I420 types reuse them. Each
 * returns something the caller must release: either a new buffer or the input with an extra
 * retain.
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
public class JavaI420Buffer implements VideoFrame.I420Buffer {

    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    /**
     * Counts the references held by users of this buffer. The release callback is handed to it,
     * and it decides when the callback runs.
     */
    private final RefCountDelegate refCount;

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.refCount = new RefCountDelegate(releaseCallback);
    }

    /**
     * Splits one packed I420 buffer into three planes without copying. Y takes width*height bytes,
     * then U and V take chromaWidth*chromaHeight bytes each. For 640x480 that is 307200 + 76800 +
     * 76800 = 460800 bytes; for 5x3 each chroma plane is 3x2 = 6 bytes. The position and limit of
     * dataBuffer are left changed.
     */
    @Keep
    public static JavaI420Buffer convert(ByteBuffer dataBuffer, int width, int height, Runnable releaseCallback) {
        if (dataBuffer == null) {
            throw new IllegalArgumentException("ByteBuffer is null");
        }
        // format 1: I420
        int bufferSize = VideoUtils.calcBufferSize(1, width, height);
        // Checking against calcBufferSize for format 1 keeps the three slices below inside the
        // buffer's capacity.
        if (bufferSize > dataBuffer.capacity()) {
            throw new IllegalArgumentException("ByteBuffer capacity is " + dataBuffer + "may cause buffer overflow");
        }
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int offset = 0;
        int y_len = width * height;
        int uv_len = chromaWidth * chromaHeight;

        ((Buffer) dataBuffer).position(offset);
        ((Buffer) dataBuffer).limit(offset + y_len);
        // The slice shares memory with dataBuffer but has its own position starting at 0 and a
        // capacity equal to the plane size.
        ByteBuffer dataY = dataBuffer.slice();

        ((Buffer) dataBuffer).position(offset + y_len);
        ((Buffer) dataBuffer).limit(offset + y_len + uv_len);
        ByteBuffer dataU = dataBuffer.slice();

        ((Buffer) dataBuffer).position(offset + y_len + uv_len);
        ((Buffer) dataBuffer).limit(offset + y_len + uv_len + uv_len);
        ByteBuffer dataV = dataBuffer.slice();

        // The packed layout has no row padding, so the Y stride equals width and the chroma
        // strides equal chromaWidth.
        return new JavaI420Buffer(width, height, dataY, width, dataU, chromaWidth, dataV, chromaWidth, releaseCallback);

    }

    /**
     * A stride may exceed width because rows can be padded, but the last row only needs width
     * bytes. For example, width 640, height 480 and stride 704 need 704*479 + 640 = 337856 bytes.
     */
    private static void checkCapacity(ByteBuffer data, int width, int height, int stride) {
        // The last row does not necessarily need padding.
        final int minCapacity = stride * (height - 1) + width;
        if (data.capacity() < minCapacity) {
            throw new IllegalArgumentException("Buffer must be at least " + minCapacity + " bytes, but was " + data.capacity());
        }
    }

    /**
     * Wraps caller-supplied planes without copying. releaseCallback goes to the reference count,
     * so the caller must keep the memory valid until the buffer is released.
     */
    public static JavaI420Buffer wrap(
            int width, int height, ByteBuffer dataY, int strideY,
            ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        if (dataY == null || dataU == null || dataV == null) {
            throw new IllegalArgumentException("Data buffers cannot be null.");
        }
        if (!dataY.isDirect() || !dataU.isDirect() || !dataV.isDirect()) {
            throw new IllegalArgumentException("Data buffers must be direct byte buffers.");
        }
        // Slice the buffers to prevent external modifications to the position.
        dataY = dataY.slice();
        dataU = dataU.slice();
        dataV = dataV.slice();

        final int chromaWidth = (width + 1) / 2;
        final int chromaHeight = (height + 1) / 2;

        // The chroma planes are checked against half-size dimensions rounded up, e.g. width 5
        // gives chromaWidth 3.
        checkCapacity(dataY, width, height, strideY);
        checkCapacity(dataU, chromaWidth, chromaHeight, strideU);
        checkCapacity(dataV, chromaWidth, chromaHeight, strideV);

        return new JavaI420Buffer(width, height, dataY, strideY, dataU, strideU, dataV, strideV, releaseCallback);
    }

    /**
     * Allocates one native block of width*height + 2*chromaWidth*chromaHeight bytes and slices it
     * into tightly packed planes. The returned buffer owns the block and frees it through
     * freeNativeBuffer.
     */
    public static JavaI420Buffer allocate(int width, int height) {

        final int chromaHeight = (height + 1) / 2;
        final int strideUV = (width + 1) / 2;
        final int offset = 0;
        final int y_size = width * height;
        final int u_size = strideUV * chromaHeight;

        ByteBuffer buffer = JniCommon.allocateNativeByteBuffer(y_size + strideUV * 2 * chromaHeight);
        ((Buffer) buffer).position(offset);
        ((Buffer) buffer).limit(offset + y_size);
        final ByteBuffer dataY = buffer.slice();

        ((Buffer) buffer).position(offset + y_size);
        ((Buffer) buffer).limit(offset + y_size + u_size);
        final ByteBuffer dataU = buffer.slice();

        ((Buffer) buffer).position(offset + y_size + u_size);
        ((Buffer) buffer).limit(offset + y_size + u_size + u_size);
        final ByteBuffer dataV = buffer.slice();

        // The lambda holds the whole block rather than a slice, so the native memory is freed as
        // one piece.
        return new JavaI420Buffer(width, height, dataY, width, dataU, strideUV, dataV, strideUV, () -> freeNativeBuffer(buffer));
    }

    private static void freeNativeBuffer(ByteBuffer buffer) {
        JniCommon.freeNativeByteBuffer(buffer);
    }

    /**
     * Copies a packed I420 byte array into a newly allocated buffer. data must hold at least
     * width*height + 2*chromaWidth*chromaHeight bytes. U starts at width*height, and V starts one
     * chroma plane after U.
     */
    public static VideoFrame.Buffer fromBytes(byte[] data, int width, int height) {
        final int chromaHeight = (height + 1) / 2;
        final int strideUV = (width + 1) / 2;
        final int uOffset = width * height;

        JavaI420Buffer buffer = allocate(width, height);
        // Each put fills its plane exactly and leaves the position at the end. flip then moves the
        // position back to 0 with the limit unchanged, so the plane reads from the start.
        buffer.dataY.put(data, 0, buffer.dataY.remaining());
        ((Buffer) buffer.dataY).flip();
        buffer.dataU.put(data, uOffset, buffer.dataU.remaining());
        ((Buffer) buffer.dataU).flip();
        buffer.dataV.put(data, uOffset + strideUV * chromaHeight, buffer.dataV.remaining());
        ((Buffer) buffer.dataV).flip();
        return buffer;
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
        // A fresh slice on each call gives the caller an independent position, so moving it does
        // not disturb this buffer's own planes.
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

    /**
     * Returns itself with one more reference; the caller owns that reference and must release it.
     */
    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public int getFormat() {
        // I420
        return 1;
    }

    /**
     * The same format returns this with an extra reference, 13 (NV21) converts into a new buffer,
     * and any other format throws.
     */
    @Override
    public VideoFrame.Buffer toFormat(int format) {
        if (getFormat() == format) {
            retain();
            return this;
        }

        switch (format) {
            case 13: // NV21
                return toNV21(this);
            default:
                throw new IllegalArgumentException("toFormat unsupported format:" + format);
        }
    }

    /**
     * Converts any I420 buffer into a newly allocated native NV21 buffer whose release callback
     * frees that memory. If YuvHelper returns nonzero, the native buffer is freed at once. When
     * conversion fails or wrapping throws, the input is returned with an extra reference instead.
     * The caller therefore always receives something to release, and getFormat tells whether
     * conversion happened.
     */
    static VideoFrame.Buffer toNV21(VideoFrame.I420Buffer buffer) {
        final int width = buffer.getWidth(), height = buffer.getHeight();

        ByteBuffer buffer_nv21 = JniCommon.allocateNativeByteBuffer(VideoUtils.calcBufferSize(13, width, height));

        int ret = YuvHelper.I420ToNV21(
                buffer.getDataY(), buffer.getStrideY(), buffer.getDataU(),
                buffer.getStrideU(), buffer.getDataV(), buffer.getStrideV(), buffer_nv21,
                buffer.getWidth(), buffer.getHeight());

        if (ret == 0) {
            try {
                return JavaNV21Buffer.wrap(buffer_nv21, width, height, () -> releaseNativeBuffer(buffer_nv21));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            JniCommon.freeNativeByteBuffer(buffer_nv21);
        }

        // 转换失败，返回原buffer
        buffer.retain();
        return buffer;
    }

    private static void releaseNativeBuffer(ByteBuffer buffer) {
        JniCommon.freeNativeByteBuffer(buffer);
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
    public VideoFrame.Buffer cropAndScale(
            int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        return cropAndScaleFrame(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    @Override
    public VideoFrame.Buffer mirror(boolean xMirror, boolean yMirror) {
        return mirrorFrame(this, xMirror, yMirror);
    }

    @Override
    public VideoFrame.Buffer rotate(int degree) {
        return rotateFrame(this, degree);
    }

    /**
     * Writes Y, U and V back to back into data in packed I420 order, and does nothing if data is
     * null or shorter than width*height + 2*chromaWidth*chromaHeight. Each get copies contiguous
     * bytes from a fresh slice: width*height bytes for Y and chromaSize bytes each for U and V.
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
        getDataY().get(data, 0, width * height);
        ((Buffer) getDataY()).rewind();
        // u
        getDataU().get(data, uOffset, chromaSize);
        ((Buffer) getDataU()).rewind();
        // v
        getDataV().get(data, vOffset, chromaSize);
        ((Buffer) getDataV()).rewind();

    }

    /**
     * Returns the input retained when nothing changes, a newly allocated buffer when the crop must
     * be scaled, and otherwise a zero-copy view into the input's planes. Negative crop origins are
     * clamped to 0.
     */
    public static VideoFrame.Buffer cropAndScaleFrame(
            final VideoFrame.I420Buffer buffer, int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        if (cropX == 0 && cropY == 0 && buffer.getWidth() == cropWidth
                && buffer.getHeight() == cropHeight && cropWidth == scaleWidth
                && cropHeight == scaleHeight) {
            buffer.retain();
            return buffer;
        }

        cropX = Math.max(cropX, 0);
        cropY = Math.max(cropY, 0);

        // Any difference between crop size and scale size needs resampling, which YuvHelper writes
        // into a buffer of exactly scaleWidth x scaleHeight.
        if (cropWidth != scaleWidth || cropHeight != scaleHeight) {
            JavaI420Buffer newBuffer = allocate(scaleWidth, scaleHeight);
            YuvHelper.I420CropAndScale(buffer.getDataY(), buffer.getStrideY(),
                    buffer.getDataU(), buffer.getStrideU(), buffer.getDataV(), buffer.getStrideV(),
                    cropX, cropY, cropWidth, cropHeight, newBuffer.getDataY(), newBuffer.getStrideY(),
                    newBuffer.getDataU(), newBuffer.getStrideU(), newBuffer.getDataV(), newBuffer.getStrideV(),
                    scaleWidth, scaleHeight);
            return newBuffer;
        } else {
            // The view moves each plane's start to the crop origin, using half coordinates for
            // chroma. With cropX 10, cropY 20 and strides 640 and 320, the Y offset is 640*20 + 10
            // = 12810 and the U and V offset is 320*10 + 5 = 3205.
            ByteBuffer dataY = buffer.getDataY(), dataU = buffer.getDataU(), dataV = buffer.getDataV();

            // Can only crop at even pixels.
            ((Buffer) dataY).position(buffer.getStrideY() * cropY + cropX);
            ((Buffer) dataU).position(buffer.getStrideU() * (cropY / 2) + (cropX / 2));
            ((Buffer) dataV).position(buffer.getStrideV() * (cropY / 2) + (cropX / 2));
            // This retain keeps the source alive for the view and is paired with buffer::release,
            // which becomes the view's release callback. The source strides are kept because the
            // view's rows still follow the source layout.
            buffer.retain();

            return wrap(scaleWidth, scaleHeight, dataY.slice(), buffer.getStrideY(), dataU.slice(), buffer.getStrideU(),
                    dataV.slice(), buffer.getStrideV(), buffer::release);
        }
    }

    /**
     * Returns the input retained when neither flag is set. Both flags together are done as a
     * 180-degree rotation, and a single flag mirrors into a newly allocated buffer of the same
     * size.
     */
    public static VideoFrame.Buffer mirrorFrame(final VideoFrame.I420Buffer buffer, boolean xMirror, boolean yMirror) {
        if (!yMirror && !xMirror) {
            buffer.retain();
            return buffer;
        }
        if (yMirror && xMirror) {
            return buffer.rotate(-180);
        }

        JavaI420Buffer newBuffer = allocate(buffer.getWidth(), buffer.getHeight());

        // The only difference between the two single-flag cases is the sign of the height passed
        // to I420Mirror: negative for xMirror, positive for yMirror.
        int X = 0, Y = 0;
        if (xMirror) {
            X = buffer.getWidth();
            Y = -buffer.getHeight();
        } else if (yMirror) {
            X = buffer.getWidth();
            Y = buffer.getHeight();
        }

        YuvHelper.I420Mirror(buffer.getDataY(), buffer.getStrideY(),
                buffer.getDataU(), buffer.getStrideU(), buffer.getDataV(), buffer.getStrideV(),
                newBuffer.getDataY(), newBuffer.getStrideY(),
                newBuffer.getDataU(), newBuffer.getStrideU(), newBuffer.getDataV(), newBuffer.getStrideV(),
                X, Y);

        return newBuffer;
    }

    /**
     * Returns the input retained for 0 degrees. Otherwise it rotates into a newly allocated buffer
     * whose width and height are swapped for quarter turns.
     */
    public static VideoFrame.Buffer rotateFrame(final VideoFrame.I420Buffer buffer, int rotateDegree) {
        if (rotateDegree == 0) {
            buffer.retain();
            return buffer;
        }

        int targetWidth = buffer.getWidth();
        int targetHeight = buffer.getHeight();

        // Negative angles are first mapped into the positive range: -90 gives 360 + (-90 % 360) =
        // 270, and -450 also gives 270.
        if (rotateDegree < 0) {
            rotateDegree = 360 + rotateDegree % 360;
        }
        final int normalizedDegree = rotateDegree % 360;

        // Only 90 and 270 swap the dimensions, e.g. 640x480 rotated by 90 becomes 480x640, while
        // 180 keeps 640x480.
        if (90 == normalizedDegree || 270 == normalizedDegree) {
            targetWidth = buffer.getHeight();
            targetHeight = buffer.getWidth();
        }

        JavaI420Buffer rotateBuffer = JavaI420Buffer.allocate(targetWidth, targetHeight);
        // YuvHelper receives the source size and the angle after the negative-to-positive step but
        // before the final % 360.
        YuvHelper.I420Rotate(buffer.getDataY(), buffer.getStrideY(), buffer.getDataU(), buffer.getStrideU(),
                buffer.getDataV(), buffer.getStrideV(), rotateBuffer.getDataY(), rotateBuffer.getStrideY(), rotateBuffer.getDataU(), rotateBuffer.getStrideU(),
                rotateBuffer.getDataV(), rotateBuffer.getStrideV(), buffer.getWidth(), buffer.getHeight(), rotateDegree);

        return rotateBuffer;
    }

}
