/*
 * Wraps native image-format routines for I420, NV12, NV21, RGBA and Android 420 frames held in
 * ByteBuffers. Most public methods pass their arguments straight to a matching private native
 * method and return its int result unchanged. The methods that take one packed destination buffer
 * first check its capacity, then cut it into plane slices by moving its position and calling
 * slice, which leaves dst's position at the start of its last plane. NV21ToBitmap instead goes
 * through Android's YuvImage JPEG encoder and BitmapFactory decoder.
 */
package com.netease.nrtc.sdk.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.netease.yunxin.base.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class YuvHelper {
    public static int I420Copy(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height) {
        // Chroma dimensions are halved and rounded up so odd sizes keep their last row and column:
        // a 5x3 frame has 3x2 chroma planes and needs 15 + 3*2*2 = 27 bytes.
        int chromaHeight = (height + 1) / 2;
        int chromaWidth = (width + 1) / 2;
        int minSize = width * height + chromaWidth * chromaHeight * 2;
        // Capacity is compared rather than limit or remaining because the slices below are cut
        // from absolute positions starting at 0.
        if (dst.capacity() >= minSize) {
            ((Buffer) dst).position(0);
            // Each slice starts at the current position, so setting the position before each one
            // lays Y, U and V back to back: Y at 0, U at width*height, V one chroma plane later.
            ByteBuffer dstY = dst.slice();
            ((Buffer) dst).position(width * height);
            ByteBuffer dstU = dst.slice();
            ((Buffer) dst).position(width * height + chromaWidth * chromaHeight);
            ByteBuffer dstV = dst.slice();
            // Destination strides equal the plane widths, so the copied planes are packed with no
            // row padding.
            return nativeI420Copy(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dstY, width, dstU, chromaWidth, dstV, chromaWidth, width, height);
        } else {
            throw new IllegalArgumentException("Expected destination buffer capacity to be at least " + minSize + " was " + dst.capacity());
        }
    }

    public static int I420ToNV12(ByteBuffer srcY, int strideY, ByteBuffer srcU, int strideU, ByteBuffer srcV, int strideV, ByteBuffer dst, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        // NV12 keeps one interleaved chroma plane with two bytes per chroma sample, so the total
        // equals I420: 640x480 needs 307200 + 320*240*2 = 460800 bytes.
        int minSize = width * height + chromaWidth * chromaHeight * 2;
        if (dst.capacity() < minSize) {
            throw new IllegalArgumentException("Expected destination buffer capacity to be at least " + minSize + " was " + dst.capacity());
        } else {
            ((Buffer) dst).position(0);
            ByteBuffer dstY = dst.slice();
            ((Buffer) dst).position(width * height);
            ByteBuffer dstUV = dst.slice();
            // The interleaved plane starts right after luma and its stride is chromaWidth*2
            // because each row holds a U and a V byte for every chroma column.
            return nativeI420ToNV12(srcY, strideY, srcU, strideU, srcV, strideV, dstY, width, dstUV, chromaWidth * 2, width, height);
        }
    }

    public static int Android420ToI420(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, int pixelStride, ByteBuffer dstY, ByteBuffer dstU, ByteBuffer dstV, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        // The three destination planes arrive separately and their sizes are not checked here;
        // their strides are fixed at width and (width+1)/2, so they must be packed to those
        // widths.
        return nativeAndroid420ToI420(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, pixelStride, dstY, width, dstU, chromaWidth, dstV, chromaWidth, width, height);
    }

    public static int I420ToNV21(ByteBuffer srcY, int strideY, ByteBuffer srcU, int strideU, ByteBuffer srcV, int strideV, ByteBuffer dst, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int minSize = width * height + chromaWidth * chromaHeight * 2;
        if (dst.capacity() < minSize) {
            throw new IllegalArgumentException("Expected destination buffer capacity to be at least " + minSize + " was " + dst.capacity());
        } else {
            ((Buffer) dst).position(0);
            ByteBuffer dstY = dst.slice();
            ((Buffer) dst).position(width * height);
            ByteBuffer dstVU = dst.slice();
            // Size check and slicing match I420ToNV12; only the native routine differs, writing
            // the chroma plane in VU order.
            return nativeI420ToNV21(srcY, strideY, srcU, strideU, srcV, strideV, dstY, width, dstVU, chromaWidth * 2, width, height);
        }
    }

    /**
     * Requires a heap buffer with an accessible backing array, since array() throws for direct or
     * read-only buffers; the whole array is used, ignoring position and arrayOffset.
     */
    public static Bitmap NV21ToBitmap(ByteBuffer dst, int width, int height) {
        // 17 is ImageFormat.NV21
        YuvImage yuvImage = new YuvImage(dst.array(), 17, width, height, null);

        // The raw frame length is only the starting capacity; the stream grows if the JPEG turns
        // out larger.
        ByteArrayOutputStream out = new ByteArrayOutputStream(dst.array().length);
        // Encodes the full frame at quality 100 and returns null when encoding fails.
        if (!yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out)) {
            return null;
        }
        byte[] imageBytes = out.toByteArray();
        StreamUtils.closeQuietly(out);
        // The JPEG bytes are decoded back into a Bitmap, so the result carries JPEG compression;
        // decodeByteArray returns null if decoding fails.
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    public static int NV21ToI420WithCropAndScale(int srcWidth, int srcHeight, int cropLeft, int cropTop, int cropRight, int cropBottom, ByteBuffer src, int srcStrideY, int srcStrideVU, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV) {
        // Crop bounds and strides go to native code unchecked; no destination capacity is
        // validated on the Java side.
        return nativeNV21ToI420WithCropAndScale(srcWidth, srcHeight, cropLeft, cropTop, cropRight, cropBottom, src, srcStrideY, srcStrideVU, dstY, dstStrideY, dstU, dstStrideU, dstV, dstStrideV);
    }

    public static int I420CropAndScale(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, int srcWidth, int srcHeight, int cropWidth, int cropHeight, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int dstWidth, int dstHeight) {
        return nativeI420CropAndScale(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, srcWidth, srcHeight, cropWidth, cropHeight, dstY, dstStrideY, dstU, dstStrideU, dstV, dstStrideV, dstWidth, dstHeight);
    }

    public static int I420Mirror(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height) {
        return nativeI420Mirror(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dstY, dstStrideY, dstU, dstStrideU, dstV, dstStrideV, width, height);
    }

    public static int ConverToI420(ByteBuffer src, int len, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int srcLeft, int srcTop, int srcWidth, int srcHeight, int cropWidth, int cropHeight, int rotation, int fourcc) {
        // rotation and fourcc are passed through unchanged for the native routine to interpret,
        // along with the crop and source rectangle.
        return nativeConvertToI420(src, len, dstY, dstStrideY, dstU, dstStrideU, dstV, dstStrideV, srcLeft, srcTop, srcWidth, srcHeight, cropWidth, cropHeight, rotation, fourcc);
    }

    public static int ConverNV12ToI420(ByteBuffer srcY, int srcStrideY, ByteBuffer srcUV, int srcStrideUV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height) {
        return nativeNV12ToI420(srcY, srcStrideY, srcUV, srcStrideUV, dstY, dstStrideY, dstU, dstStrideU, dstV, dstStrideV, width, height);
    }

    public static int I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int srcWidth, int srcHeight, int rotationMode) {
        return nativeI420Rotate(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dstY, dstStrideY, dstU, dstStrideU, dstV, dstStrideV, srcWidth, srcHeight, rotationMode);
    }

    public static int I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int srcWidth, int srcHeight, int rotationMode) {
        int dstWidth = 0;
        // Rotations that are multiples of 180 keep the frame size and any other value swaps it, so
        // 640x480 with rotationMode 90 or 270 gives a 480x640 destination.
        if (rotationMode % 180 == 0) {
            dstWidth = srcWidth;
        } else {
            dstWidth = srcHeight;
        }
        int dstHeight = 0;
        if (rotationMode % 180 == 0) {
            dstHeight = srcHeight;
        } else {
            dstHeight = srcWidth;
        }
        int chromaStride = (dstWidth + 1) / 2;
        // Size is computed from the destination dimensions: 480x640 needs 307200 + 240*320*2 =
        // 460800 bytes, the same total as before rotation.
        int minSize = dstWidth * dstHeight + (dstWidth + 1) / 2 * ((dstHeight + 1) / 2) * 2;
        if (dst.capacity() < minSize) {
            throw new IllegalArgumentException("Expected destination buffer capacity to be at least " + minSize + " was " + dst.capacity());
        } else {
            ((Buffer) dst).position(0);
            ByteBuffer dstY = dst.slice();
            ((Buffer) dst).position(dstWidth * dstHeight);
            ByteBuffer dstU = dst.slice();
            ((Buffer) dst).position(dstWidth * dstHeight + (dstWidth + 1) / 2 * ((dstHeight + 1) / 2));
            // The V plane is sliced inline from the position set above; luma stride dstWidth and
            // chroma stride (dstWidth+1)/2 give a packed I420 result in dst.
            return nativeI420Rotate(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dstY, dstWidth, dstU, chromaStride, dst.slice(), chromaStride, srcWidth, srcHeight, rotationMode);
        }
    }

    public static void copyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height) {
        nativeCopyPlane(src, srcStride, dst, dstStride, width, height);
    }

    public static int I420ToRGBA(ByteBuffer srcY, ByteBuffer srcU, ByteBuffer srcV, ByteBuffer dst, int width, int height) {
        // Assumes packed source planes: luma stride is width and chroma strides are width/2 with
        // truncation, so width 5 gives a chroma stride of 2, not the 3 used by the packed layouts
        // above.
        return nativeI420ToRGBA(srcY, width, srcU, width / 2, srcV, width / 2, dst, width, height);
    }

    public static int I420ToRGBA(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int dstStride, int height) {
        // dstStride fills the native routine's width parameter, and no separate width is passed.
        return nativeI420ToRGBA(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dst, dstStride, height);
    }

    public static int RGBAToI420(ByteBuffer src, ByteBuffer dstY, ByteBuffer dstU, ByteBuffer dstV, int width, int height) {
        // Only width and height are passed, with no strides, so plane layout is left entirely to
        // the native routine.
        return nativeRGBAToI420(src, dstY, dstU, dstV, width, height);
    }

    /**
     * The wrappers above return these results unchanged and raise no exception when one reports
     * failure; nativeCopyPlane returns nothing at all.
     */
    private static native int nativeI420Copy(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height);

    private static native int nativeI420ToNV21(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstVU, int dstStrideVU, int width, int height);

    private static native int nativeI420ToNV12(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstUV, int dstStrideUV, int width, int height);

    private static native int nativeAndroid420ToI420(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, int pixelStride, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height);

    private static native int nativeI420ToRGB565(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int dstStride, int width, int height);

    private static native int nativeI420ToRGBA(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height);

    private static native int nativeRGBAToI420(ByteBuffer src, ByteBuffer dstY, ByteBuffer dstU, ByteBuffer dstV, int width, int height);

    private static native int nativeConvertToI420(ByteBuffer src, int len, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int srcLeft, int srcTop, int srcWidth, int srcHeight, int cropWidth, int cropHeight, int rotation, int fourcc);

    private static native int nativeI420CropAndScale(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, int srcWidth, int srcHeight, int cropWidth, int cropHeight, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int dstWidth, int dstHeight);

    private static native int nativeNV12ToI420(ByteBuffer srcY, int srcStrideY, ByteBuffer srcUV, int srcStrideUV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height);

    private static native int nativeNV21ToI420WithCropAndScale(int srcWidth, int srcHeight, int cropLeft, int cropTop, int cropRight, int cropBottom, ByteBuffer src, int srcStrideY, int srcStrideVU, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV);

    private static native int nativeI420Mirror(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height);

    private static native int nativeI420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int srcWidth, int srcHeight, int rotationMode);

    private static native void nativeCopyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height);
}
