package com.netease.nrtc.sdk.video;

import android.content.Context;

import com.netease.nrtc.video.gl.SurfaceTextureHelper;

/**
 * A source of video frames. The engine calls initialize before each startCapture, and the
 * capturer reports through the observer it was given.
 */
public interface IVideoCapturer {

    /**
     * The camera API a camera capturer uses.
     */
    enum Type {
        CAMERA1,
        CAMERA2
    }

    interface VideoCapturerObserver {
        void onCapturerStarted(boolean success);

        void onCapturerStopped();

        /**
         * @param captureFps the rate the source delivers at
         * @param mirror     true when the source image is mirrored, as a front camera is
         */
        int onFrameCaptured(VideoFrame frame, int captureFps, boolean mirror);
    }

    void initialize(Context context, SurfaceTextureHelper surfaceTextureHelper, VideoCapturerObserver observer);

    void startCapture(int width, int height, int frameRate);

    void stopCapture() throws InterruptedException;

    void changeCaptureFormat(int width, int height, int frameRate);

    void dispose();

    String getName();
}
