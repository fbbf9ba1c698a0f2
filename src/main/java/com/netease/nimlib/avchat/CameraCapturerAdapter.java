/*
 * Adapts the SDK's CameraVideoCapturer to the AVChatCameraCapturer type. Every camera operation is
 * delegated unchanged to the wrapped capturer, and asVideoCapturer hands that same capturer out as
 * the IVideoCapturer. The int results of setFlash and switchCamera pass through exactly as the
 * wrapped capturer returns them.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer;
import com.netease.nrtc.sdk.video.CameraVideoCapturer;
import com.netease.nrtc.sdk.video.IVideoCapturer;

public class CameraCapturerAdapter extends AVChatCameraCapturer {

    /**
     * Fixed at construction; the adapter holds no other state.
     */
    private final CameraVideoCapturer capturer;

    public CameraCapturerAdapter(CameraVideoCapturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public IVideoCapturer asVideoCapturer() {
        return capturer;
    }

    @Override
    public void setZoom(int level) {
        capturer.setZoom(level);
    }

    @Override
    public int getCurrentZoom() {
        return capturer.getCurrentZoom();
    }

    @Override
    public int getMaxZoom() {
        return capturer.getMaxZoom();
    }

    @Override
    public int setFlash(boolean on) {
        return capturer.setFlash(on);
    }

    @Override
    public int switchCamera() {
        return capturer.switchCamera();
    }

    @Override
    public void setMeteringAreas(float x, float y) {
        capturer.setMeteringAreas(x, y);
    }

    @Override
    public void setFocusAreas(float x, float y) {
        capturer.setFocusAreas(x, y);
    }
}
