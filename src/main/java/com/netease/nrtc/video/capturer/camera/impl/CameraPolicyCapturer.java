package com.netease.nrtc.video.capturer.camera.impl;

/**
 * A camera capturer that picks the camera API from what the device supports.
 */
public class CameraPolicyCapturer extends CameraCapturer {
    public CameraPolicyCapturer(boolean front) {
        super(front, Type.CAMERA2, true);
    }
}
