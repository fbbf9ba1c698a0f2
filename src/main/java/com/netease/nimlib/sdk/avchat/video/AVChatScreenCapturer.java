package com.netease.nimlib.sdk.avchat.video;

import android.content.Intent;
import android.media.projection.MediaProjection;

import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.ScreenVideoCapturer;

/**
 * Captures the screen through MediaProjection.
 */
public class AVChatScreenCapturer extends ScreenVideoCapturer implements AVChatVideoCapturer {
    /**
     * @param mediaProjectionData the result of the screen capture permission request
     */
    public AVChatScreenCapturer(Intent mediaProjectionData, MediaProjection.Callback projectionCallback) {
        super(mediaProjectionData, projectionCallback);
    }

    @Override
    public IVideoCapturer asVideoCapturer() {
        return this;
    }
}
