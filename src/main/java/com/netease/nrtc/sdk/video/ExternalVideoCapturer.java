/*
 * Base for app-supplied video sources: it redeclares BaseVideoCapturer's start, stop,
 * format-change and dispose methods as abstract, so each concrete subclass must implement them.
 */
package com.netease.nrtc.sdk.video;

import com.netease.nrtc.video.capturer.BaseVideoCapturer;

/**
 * 外部自定义视频采集器
 */
public abstract class ExternalVideoCapturer extends BaseVideoCapturer {
    @Override
    public abstract void startCapture(int width, int height, int frameRate);

    @Override
    public abstract void stopCapture() throws InterruptedException;

    @Override
    public abstract void changeCaptureFormat(int width, int height, int framerate);

    @Override
    public abstract void dispose();

}
