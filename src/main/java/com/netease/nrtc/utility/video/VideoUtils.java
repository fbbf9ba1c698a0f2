package com.netease.nrtc.utility.video;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.nrtc.video.render.RenderCommon;
import com.netease.yunxin.base.utils.Size;

/**
 * Frame size helpers shared by the capture, send and render sides.
 */
public class VideoUtils {
    private static final int ALIGNMENT_DEFAULT = 2;
    private static volatile int alignment = ALIGNMENT_DEFAULT;

    public static int getAlignmentDefault() {
        return ALIGNMENT_DEFAULT;
    }

    public static void setAlignment(int value) {
        if (value > 0) {
            alignment = value;
        }
    }

    /**
     * Rounds down to a multiple of the current alignment, e.g. 359.5 to 358 with alignment 2.
     */
    public static int alignment(float value) {
        int align = alignment;
        return (int) value / align * align;
    }

    /**
     * Bytes of a tightly packed frame: I420 (1) or NV21 (13), chroma rounded up. -1 for other
     * formats.
     */
    public static int calcBufferSize(int format, int width, int height) {
        switch (format) {
            case 1:
            case 13:
                return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
            default:
                return -1;
        }
    }

    /**
     * The default display's rotation in degrees.
     */
    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * 0 fit, 1 fill, 2 balanced; other values fit.
     */
    public static RenderCommon.ScalingType videoScalingTypeToGlScalingType(int scalingType) {
        switch (scalingType) {
            case 1:
                return RenderCommon.ScalingType.SCALE_ASPECT_FILL;
            case 2:
                return RenderCommon.ScalingType.SCALE_ASPECT_BALANCED;
            default:
                return RenderCommon.ScalingType.SCALE_ASPECT_FIT;
        }
    }

    /**
     * The largest aligned size with the source's aspect ratio that fits the request, never larger
     * than the source. The request is turned to the source's orientation first, so 1280x720 asked
     * for 480x640 gives 640x360. A request of 0x0 keeps the source size.
     */
    public static Size scaleSizeWithAlignment(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        if (reqWidth <= 0 || reqHeight <= 0) {
            reqWidth = srcWidth;
            reqHeight = srcHeight;
        }
        if ((srcWidth > srcHeight) != (reqWidth > reqHeight)) {
            int tmp = reqWidth;
            reqWidth = reqHeight;
            reqHeight = tmp;
        }
        float scale = Math.min(1f, Math.min((float) reqWidth / srcWidth, (float) reqHeight / srcHeight));
        return new Size(alignment(srcWidth * scale), alignment(srcHeight * scale));
    }
}
