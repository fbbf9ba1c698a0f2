/*
 * Lets the engine's FileVideoCapturer serve as an AVChatVideoCapturer, reading its frames from a
 * video file.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.FileVideoCapturer;
import com.netease.nrtc.sdk.video.IVideoCapturer;

import java.io.IOException;

/**
 * Reads the frames of a video file.
 */
public class AVChatFileVideoCapturer extends FileVideoCapturer implements AVChatVideoCapturer {
    public AVChatFileVideoCapturer(String filePath) throws IOException {
        super(filePath);
    }

    @Override
    public IVideoCapturer asVideoCapturer() {
        // The object already is the engine's capturer.
        return this;
    }
}
