/*
 * Lets an app act as its own video source. A subclass supplies start, stop, format change and
 * dispose, and reports start or stop results and raw frames through the methods here. Those
 * methods forward everything to whatever observer the base capturer holds at the time of the call.
 * Each frame is size-checked, wrapped as a VideoFrame, handed to the observer and then released.
 * With no observer set, start and stop reports are dropped and frames return -10.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nimlib.log.NimLogger;
import com.netease.nrtc.sdk.video.ExternalVideoCapturer;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.VideoUtils;

/**
 * @discussion 通过扩展相机接口实现视频数据的采集。
 * 调用onByteBufferFrameCaptured()向底层传递采集到的数据。
 */
public abstract class AVChatExternalVideoCapturer extends ExternalVideoCapturer implements AVChatVideoCapturer {
    public void onCapturerStarted(boolean success) {
        IVideoCapturer.VideoCapturerObserver observer = super.getVideoCapturerObserver();
        if (observer != null) {
            observer.onCapturerStarted(success);
        }
    }

    public void onCapturerStopped() {
        IVideoCapturer.VideoCapturerObserver observer = super.getVideoCapturerObserver();
        if (observer != null) {
            observer.onCapturerStopped();
        }
    }

    public int onByteBufferFrameCaptured(byte[] data, int length, int width, int height, int rotation, int pixelFormat, int dataFormat, long timestamp,boolean upsideDown) {
        IVideoCapturer.VideoCapturerObserver observer = super.getVideoCapturerObserver();
        // Result codes are -1 for null data, -2 for a size mismatch, and -10 when no observer is
        // set or wrapping throws; otherwise the observer's own result is returned.
        if (data == null) {
            NimLogger.e("AVChatExternalVideoCapturer", "data is null");
            return -1;
        }
        // Rejects the frame when the array is shorter than the declared length, or when its size
        // differs from what VideoUtils.calcBufferSize expects for dataFormat at width by height.
        // This keeps a frame of the wrong resolution or format from reaching the observer.
        if(data.length < length || VideoUtils.calcBufferSize(dataFormat, width, height) != data.length){
            NimLogger.e("AVChatExternalVideoCapturer", "Illegal data length!");
            return -2;
        }
        try {
            VideoFrame.Buffer buffer = VideoFrame.asBuffer(data, dataFormat, width, height);
            VideoFrame frame = new VideoFrame(buffer, rotation, timestamp);
            int result = -10;
            if (observer != null) {
                result = observer.onFrameCaptured(frame, pixelFormat,upsideDown);
            }
            // Drops this call's hold on the frame once the observer has returned, whether or not
            // an observer was set.
            frame.release();
            return result;
        } catch (IllegalAccessException e) {
            NimLogger.e("AVChatExternalVideoCapturer", " " + "onByteBufferFrameCaptured" + " " + e);
        }
        return -10;
    }

    @Override
    public IVideoCapturer asVideoCapturer() {
        // Because the class extends ExternalVideoCapturer, the capturer itself serves as the
        // IVideoCapturer handed to the engine.
        return this;
    }

    @Override
    public abstract void startCapture(int width, int height, int fps);

    @Override
    public abstract void stopCapture() throws InterruptedException;

    @Override
    public abstract void changeCaptureFormat(int width, int height, int frameRate);

    @Override
    public abstract void dispose();

}
