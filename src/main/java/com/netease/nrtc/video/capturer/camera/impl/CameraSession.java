package com.netease.nrtc.video.capturer.camera.impl;

import android.graphics.Rect;

import com.netease.nrtc.sdk.video.VideoFrame;

/**
 * One opened camera, delivering frames until stop. All calls belong on the camera thread.
 */
interface CameraSession {

    interface CreateCallback {
        void onDone(CameraSession session);

        void onFailure(String error);
    }

    interface Events {
        void onCameraError(String error);

        /**
         * The frame is valid during the call only.
         */
        void onFrameCaptured(VideoFrame frame);
    }

    void stop();

    int getMaxZoom();

    int getZoom();

    void setZoom(int level);

    /**
     * 0 when the torch was switched, -1 when the camera has none.
     */
    int setFlash(boolean on);

    void setFocusArea(float x, float y);

    void setMeteringArea(float x, float y);

    /**
     * The index of the supported size closest to the request, compared in landscape.
     */
    static int closestSize(int[][] sizes, int width, int height) {
        int reqWidth = Math.max(width, height);
        int reqHeight = Math.min(width, height);
        int best = -1;
        int bestDiff = Integer.MAX_VALUE;
        for (int i = 0; i < sizes.length; i++) {
            int diff = Math.abs(sizes[i][0] - reqWidth) + Math.abs(sizes[i][1] - reqHeight);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = i;
            }
        }
        return best;
    }

    /**
     * The index of the range whose upper end is closest to fps, the lower start winning ties.
     * unit is 1000 for ranges given in frames per 1000 seconds.
     */
    static int closestFpsRange(int[][] ranges, int fps, int unit) {
        int best = -1;
        for (int i = 0; i < ranges.length; i++) {
            if (best < 0) {
                best = i;
                continue;
            }
            int diff = Math.abs(ranges[i][1] - fps * unit);
            int bestDiff = Math.abs(ranges[best][1] - fps * unit);
            if (diff < bestDiff || (diff == bestDiff && ranges[i][0] < ranges[best][0])) {
                best = i;
            }
        }
        return best;
    }

    /**
     * A square of a tenth of the area's smaller side around the point (x, y), given as fractions
     * of the area, kept inside it.
     */
    static Rect areaAround(float x, float y, Rect area) {
        int half = Math.min(area.width(), area.height()) / 20;
        int centerX = area.left + (int) (Math.max(0f, Math.min(1f, x)) * area.width());
        int centerY = area.top + (int) (Math.max(0f, Math.min(1f, y)) * area.height());
        int left = Math.max(area.left, Math.min(centerX - half, area.right - 2 * half));
        int top = Math.max(area.top, Math.min(centerY - half, area.bottom - 2 * half));
        return new Rect(left, top, left + 2 * half, top + 2 * half);
    }
}
