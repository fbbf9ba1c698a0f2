package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.IVideoCapturer;

/**
 * A video source for AVChatManager.setupVideoCapturer.
 */
public interface AVChatVideoCapturer {
    /** the engine's capturer behind it */
    IVideoCapturer asVideoCapturer();
}
