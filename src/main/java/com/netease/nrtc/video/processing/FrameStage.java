package com.netease.nrtc.video.processing;

import com.netease.nrtc.sdk.video.VideoFrame;

/**
 * One step of the send pipeline. It fills in the frame context and returns the frame the next step
 * works on: the frame it was given, or a new one that the caller releases.
 */
public interface FrameStage {
    VideoFrame process(FrameContext context, VideoFrame frame);
}
