package com.netease.nimlib.sdk.avchat.video;

/**
 * A camera capturer, from AVChatVideoCapturerFactory.
 */
public abstract class AVChatCameraCapturer implements AVChatVideoCapturer {
    public abstract void setZoom(int level);

    public abstract int getCurrentZoom();

    public abstract int getMaxZoom();

    /** @return 0 when the flash is set */
    public abstract int setFlash(boolean on);

    /** @return 0 when the switch started */
    public abstract int switchCamera();

    /** x and y in the preview, from 0 to 1 */
    public abstract void setMeteringAreas(float x, float y);

    public abstract void setFocusAreas(float x, float y);
}
