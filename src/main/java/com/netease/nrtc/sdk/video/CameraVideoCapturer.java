package com.netease.nrtc.sdk.video;

/**
 * A camera source with the controls an app can use while it captures. Methods returning int
 * return 0 on success and a negative code otherwise.
 */
public interface CameraVideoCapturer extends IVideoCapturer {
    void setZoom(int level);

    int getCurrentZoom();

    int getMaxZoom();

    int setFlash(boolean on);

    int switchCamera();

    /**
     * x and y are the touched point as a fraction (0..1) of the preview.
     */
    void setMeteringAreas(float x, float y);

    void setFocusAreas(float x, float y);
}
