package com.netease.nrtc.video.processing;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.channel.CaptureManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a captured frame through the stages in the order they were added, then hands the result to
 * processStage. Frames a stage creates are released once processStage returns.
 */
public abstract class FrameProcessor {
    private final List<FrameStage> stages = new ArrayList<>();

    public abstract void processStage(FrameContext context, VideoFrame frame);

    public void addStage(FrameStage stage) {
        synchronized (stages) {
            stages.add(stage);
        }
    }

    public void process(FrameContext context, VideoFrame frame, CaptureManager captureManager) {
        List<VideoFrame> created = new ArrayList<>();
        VideoFrame current = frame;
        synchronized (stages) {
            for (FrameStage stage : stages) {
                VideoFrame next = stage.process(context, current);
                if (next != current) {
                    created.add(next);
                    current = next;
                }
            }
        }
        processStage(context, current);
        for (VideoFrame each : created) {
            each.release();
        }
    }

    public void release() {
        synchronized (stages) {
            stages.clear();
        }
    }
}
