/*
 * Robolectric runs these @Implementation methods in place of YuvHelper's native ones, so the
 * conversions happen in plain Java loops here rather than in native code. Each entry point wraps
 * its buffers in Plane views (buffer, base index, row stride, pixel stride) and hands them to
 * i420. i420 runs transform once on the luma plane at full size and twice on the chroma planes at
 * half size, rounded up. transform maps each destination pixel back through the rotation, mirror
 * and flip to the nearest source pixel of the crop. NV21 input is read as two interleaved chroma
 * views over the bytes that follow the luma, with V first. RGBA input skips this path and is
 * converted in its own loop.
 */
package standin;

import com.netease.nrtc.sdk.common.YuvHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for the YUV conversions of nrtc_sdk (Robolectric shadow of YuvHelper's natives), done
 * in Java on the planes given: copy, crop and scale (nearest pixel), mirror, rotate, NV21 and
 * Android 4:2:0 to and from I420, RGBA to I420 (BT.601). Like the native code it addresses each
 * buffer from its start, not from its position. Returns 0, or -1 for a rotation or format it
 * does not know.
 */
@Implements(value = YuvHelper.class, isInAndroidSdk = false)
public class ShadowYuvHelper {
    private static final int NV21 = 13;

    /**
     * One plane: its buffer, the index of pixel (0, 0), the row stride and the pixel stride.
     */
    private static final class Plane {
        final ByteBuffer data;
        final int base;
        final int stride;
        final int pixel;

        Plane(ByteBuffer data, int base, int stride, int pixel) {
            this.data = data;
            this.base = base;
            this.stride = stride;
            this.pixel = pixel;
        }

        int get(int x, int y) {
            return data.get(base + y * stride + x * pixel) & 0xff;
        }

        void put(int x, int y, int value) {
            data.put(base + y * stride + x * pixel, (byte) value);
        }
    }

    private static Plane plane(ByteBuffer data, int stride) {
        return new Plane(data, 0, stride, 1);
    }

    /**
     * Fills dst (dstWidth x dstHeight) from the crop of src, mirrored, then turned clockwise by
     * rotation, scaling to fit. Rows of src are read from the bottom when flip is set.
     */
    private static boolean transform(Plane src, int cropX, int cropY, int cropWidth, int cropHeight, boolean flip,
                                     Plane dst, int dstWidth, int dstHeight, int rotation, boolean mirror) {
        if (rotation % 90 != 0) {
            return false;
        }
        rotation = ((rotation % 360) + 360) % 360;
        boolean quarter = rotation == 90 || rotation == 270;
        int width = quarter ? dstHeight : dstWidth;
        int height = quarter ? dstWidth : dstHeight;
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                int u = rotation == 90 ? y : rotation == 180 ? width - 1 - x : rotation == 270 ? width - 1 - y : x;
                int v = rotation == 90 ? height - 1 - x : rotation == 180 ? height - 1 - y : rotation == 270 ? x : y;
                if (mirror) {
                    u = width - 1 - u;
                }
                int sx = cropX + (2 * u + 1) * cropWidth / (2 * width);
                int sy = cropY + (2 * v + 1) * cropHeight / (2 * height);
                dst.put(x, y, src.get(sx, flip ? 2 * cropY + cropHeight - 1 - sy : sy));
            }
        }
        return true;
    }

    /**
     * The three planes of an I420 picture, chroma at half size rounded up.
     */
    private static int i420(Plane[] src, int cropX, int cropY, int cropWidth, int cropHeight, boolean flip,
                            Plane[] dst, int dstWidth, int dstHeight, int rotation, boolean mirror) {
        boolean done = true;
        for (int i = 0; i < 3; i++) {
            int half = i == 0 ? 0 : 1;
            done &= transform(src[i], cropX >> half, cropY >> half, (cropWidth + half) >> half, (cropHeight + half) >> half,
                    flip, dst[i], (dstWidth + half) >> half, (dstHeight + half) >> half, rotation, mirror);
        }
        return done ? 0 : -1;
    }

    private static Plane[] nv21(ByteBuffer src, int width, int height) {
        return new Plane[]{plane(src, width), new Plane(src, width * height + 1, (width + 1) / 2 * 2, 2),
                new Plane(src, width * height, (width + 1) / 2 * 2, 2)};
    }

    @Implementation
    protected static int nativeI420ToNV21(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV,
                                          int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstVU, int dstStrideVU,
                                          int width, int height) {
        Plane[] src = {plane(srcY, srcStrideY), plane(srcU, srcStrideU), plane(srcV, srcStrideV)};
        Plane[] dst = {plane(dstY, dstStrideY), new Plane(dstVU, 1, dstStrideVU, 2), new Plane(dstVU, 0, dstStrideVU, 2)};
        return i420(src, 0, 0, width, height, false, dst, width, height, 0, false);
    }

    @Implementation
    protected static int nativeI420CropAndScale(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                                ByteBuffer srcV, int srcStrideV, int cropX, int cropY, int cropWidth,
                                                int cropHeight, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU,
                                                int dstStrideU, ByteBuffer dstV, int dstStrideV, int dstWidth, int dstHeight) {
        Plane[] src = {plane(srcY, srcStrideY), plane(srcU, srcStrideU), plane(srcV, srcStrideV)};
        Plane[] dst = {plane(dstY, dstStrideY), plane(dstU, dstStrideU), plane(dstV, dstStrideV)};
        return i420(src, cropX, cropY, cropWidth, cropHeight, false, dst, dstWidth, dstHeight, 0, false);
    }

    /**
     * Mirrors left to right; a negative height also turns the picture upside down.
     */
    @Implementation
    protected static int nativeI420Mirror(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV,
                                          int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU,
                                          ByteBuffer dstV, int dstStrideV, int width, int height) {
        Plane[] src = {plane(srcY, srcStrideY), plane(srcU, srcStrideU), plane(srcV, srcStrideV)};
        Plane[] dst = {plane(dstY, dstStrideY), plane(dstU, dstStrideU), plane(dstV, dstStrideV)};
        int rows = Math.abs(height);
        return i420(src, 0, 0, width, rows, height < 0, dst, width, rows, 0, true);
    }

    @Implementation
    protected static int nativeI420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV,
                                          int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU,
                                          ByteBuffer dstV, int dstStrideV, int srcWidth, int srcHeight, int rotationMode) {
        Plane[] src = {plane(srcY, srcStrideY), plane(srcU, srcStrideU), plane(srcV, srcStrideV)};
        Plane[] dst = {plane(dstY, dstStrideY), plane(dstU, dstStrideU), plane(dstV, dstStrideV)};
        boolean quarter = rotationMode % 180 != 0;
        return i420(src, 0, 0, srcWidth, srcHeight, false, dst, quarter ? srcHeight : srcWidth,
                quarter ? srcWidth : srcHeight, rotationMode, false);
    }

    /**
     * Converts the crop of an NV21 picture (the only source format known here) and turns it.
     */
    @Implementation
    protected static int nativeConvertToI420(ByteBuffer src, int len, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU,
                                             int dstStrideU, ByteBuffer dstV, int dstStrideV, int cropX, int cropY,
                                             int srcWidth, int srcHeight, int cropWidth, int cropHeight, int rotation,
                                             int fourcc) {
        if (fourcc != NV21) {
            return -1;
        }
        Plane[] dst = {plane(dstY, dstStrideY), plane(dstU, dstStrideU), plane(dstV, dstStrideV)};
        boolean quarter = rotation % 180 != 0;
        return i420(nv21(src, srcWidth, srcHeight), cropX, cropY, cropWidth, cropHeight, false, dst,
                quarter ? cropHeight : cropWidth, quarter ? cropWidth : cropHeight, rotation, false);
    }

    @Implementation
    protected static int nativeNV21ToI420WithCropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                                          int scaleWidth, int scaleHeight, ByteBuffer src, int width,
                                                          int height, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU,
                                                          int dstStrideU, ByteBuffer dstV, int dstStrideV) {
        Plane[] dst = {plane(dstY, dstStrideY), plane(dstU, dstStrideU), plane(dstV, dstStrideV)};
        return i420(nv21(src, width, height), cropX, cropY, cropWidth, cropHeight, false, dst, scaleWidth, scaleHeight,
                0, false);
    }

    @Implementation
    protected static int nativeAndroid420ToI420(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                                ByteBuffer srcV, int srcStrideV, int pixelStride, ByteBuffer dstY,
                                                int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV,
                                                int dstStrideV, int width, int height) {
        Plane[] src = {plane(srcY, srcStrideY), new Plane(srcU, 0, srcStrideU, pixelStride),
                new Plane(srcV, 0, srcStrideV, pixelStride)};
        Plane[] dst = {plane(dstY, dstStrideY), plane(dstU, dstStrideU), plane(dstV, dstStrideV)};
        return i420(src, 0, 0, width, height, false, dst, width, height, 0, false);
    }

    /**
     * src holds R, G, B, A bytes per pixel; chroma comes from the mean of each 2x2 block.
     */
    @Implementation
    protected static int nativeRGBAToI420(ByteBuffer src, ByteBuffer dstY, ByteBuffer dstU, ByteBuffer dstV, int width,
                                          int height) {
        int chromaWidth = (width + 1) / 2;
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                int[] sum = new int[3];
                int count = 0;
                for (int dy = 0; dy < 2 && y + dy < height; dy++) {
                    for (int dx = 0; dx < 2 && x + dx < width; dx++) {
                        int at = ((y + dy) * width + x + dx) * 4;
                        int r = src.get(at) & 0xff;
                        int g = src.get(at + 1) & 0xff;
                        int b = src.get(at + 2) & 0xff;
                        dstY.put((y + dy) * width + x + dx, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                        sum[0] += r;
                        sum[1] += g;
                        sum[2] += b;
                        count++;
                    }
                }
                int r = sum[0] / count;
                int g = sum[1] / count;
                int b = sum[2] / count;
                dstU.put(y / 2 * chromaWidth + x / 2, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                dstV.put(y / 2 * chromaWidth + x / 2, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
        return 0;
    }
}
