package com.netease.nrtc.video.render;

import android.graphics.Point;
import android.opengl.Matrix;
import android.view.View;

/**
 * Layout and texture-coordinate helpers for the render views.
 */
public class RenderCommon {

    /**
     * FIT shows the whole frame, FILL fills the view and crops, BALANCED crops but keeps at least
     * 9/16 of the frame visible.
     */
    public enum ScalingType {
        SCALE_ASPECT_FIT(1.0f),
        SCALE_ASPECT_FILL(0.0f),
        SCALE_ASPECT_BALANCED(0.5625f);

        final float minVisibleFraction;

        ScalingType(float minVisibleFraction) {
            this.minVisibleFraction = minVisibleFraction;
        }
    }

    /**
     * Measures a view for a frame: the scaling type for a frame and view of the same orientation
     * and the one for different orientations.
     */
    public static class VideoLayoutMeasure {
        private ScalingType scalingTypeMatchOrientation = ScalingType.SCALE_ASPECT_BALANCED;
        private ScalingType scalingTypeMismatchOrientation = ScalingType.SCALE_ASPECT_BALANCED;

        public void setScalingType(ScalingType scalingType) {
            setScalingType(scalingType, scalingType);
        }

        public void setScalingType(ScalingType matchOrientation, ScalingType mismatchOrientation) {
            this.scalingTypeMatchOrientation = matchOrientation;
            this.scalingTypeMismatchOrientation = mismatchOrientation;
        }

        public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
            int maxWidth = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
            int maxHeight = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
            if (frameWidth == 0 || frameHeight == 0 || maxWidth == 0 || maxHeight == 0) {
                return new Point(maxWidth, maxHeight);
            }
            float frameAspect = frameWidth / (float) frameHeight;
            float displayAspect = maxWidth / (float) maxHeight;
            ScalingType scalingType = (frameAspect > 1f) == (displayAspect > 1f)
                    ? scalingTypeMatchOrientation : scalingTypeMismatchOrientation;
            Point size = getDisplaySize(scalingType.minVisibleFraction, frameAspect, maxWidth, maxHeight);
            if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) {
                size.x = maxWidth;
            }
            if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
                size.y = maxHeight;
            }
            return size;
        }
    }

    /**
     * The view size inside maxWidth x maxHeight that shows at least minVisibleFraction of the
     * frame in each direction.
     */
    static Point getDisplaySize(float minVisibleFraction, float frameAspect, int maxWidth, int maxHeight) {
        if (minVisibleFraction == 0f || frameAspect == 0f) {
            return new Point(maxWidth, maxHeight);
        }
        int width = Math.min(maxWidth, Math.round(maxHeight / minVisibleFraction * frameAspect));
        int height = Math.min(maxHeight, Math.round(maxWidth / minVisibleFraction / frameAspect));
        return new Point(width, height);
    }

    /**
     * Flips texture coordinates vertically: images are stored top row first, GL textures bottom
     * row first.
     */
    public static float[] verticalFlipMatrix() {
        return new float[]{
                1, 0, 0, 0,
                0, -1, 0, 0,
                0, 0, 1, 0,
                0, 1, 0, 1};
    }

    /**
     * Texture matrix that draws a frame upright: flipped for upload order, turned by the frame's
     * rotation, mirrored left to right when asked, and cropped to the visible part scaleX x scaleY
     * around the centre.
     */
    static float[] frameMatrix(int rotation, boolean mirror, float scaleX, float scaleY) {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(matrix, 0, rotation, 0f, 0f, 1f);
        Matrix.scaleM(matrix, 0, mirror ? -scaleX : scaleX, scaleY, 1f);
        Matrix.translateM(matrix, 0, -0.5f, -0.5f, 0f);
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, verticalFlipMatrix(), 0, matrix, 0);
        return result;
    }
}
