package com.netease.nrtc.video.encoder;

import com.netease.nrtc.sdk.video.VideoFrame;

/**
 * Events of the video side, implemented by the engine. The capture and sender events carry the
 * local session id, the receiver events the remote user's id.
 */
public interface CaptureEventListener {
    // capture

    void onCaptureStarted(boolean success);

    void onCaptureStopped();

    /**
     * code: 1 opening, 2 error, 3 freezed, 4 closed, 5 opened, 10 switch done (msg "true" when the
     * front camera is now on), 11 switch error.
     */
    void onCaptureEvent(long sourceId, int code, String msg);

    /**
     * Lets the app see and replace a local frame; out[0] holds the replacement when it returns
     * true.
     */
    boolean onVideoFrameFilter(VideoFrame frame, VideoFrame[] out);

    /**
     * Byte form of the filter; the app changes the frame in place and returns true to keep it.
     */
    boolean onVideoFrameFilter(com.netease.nrtc.sdk.common.VideoFrame frame, boolean captured);

    // sender

    void onFirstFrame(long senderId);

    void setBitrate(int bitrate);

    void onSnapshot(long id, boolean success, String path);

    void onFrameResolutionChanged(long id, int width, int height, int rotation);

    // sender and receiver

    void onRenderFps(long id, int fps);

    void onFirstFrameRendered(long id);

    // receiver

    void onFrameReceived(long id);

    void onBufferFull(long id);

    void onCodecMismatch(long id, int videoType);

    void onSnapshotTaken(long id, boolean success, String path);

    void onResolutionChanged(long id, int width, int height, int rotation);

    void onFirstFrameReadyForDecoder(long id);
}
