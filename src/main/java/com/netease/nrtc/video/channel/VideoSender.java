/*
 * Declares the operations of one video send path, with no state of its own. They run from taking
 * captured frames with a CaptureManager through encoding, its configuration and its statistics,
 * and a create factory builds the implementation.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.engine.impl.AudioFrameSource;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.video.encoder.VideoFormat;
import com.netease.nrtc.video.processing.FrameContext;

public abstract class VideoSender {

    public abstract int onFrame(CaptureManager captureManager, SenderRenderer renderer, FrameContext context, VideoFrame frame, int orientation);

    public abstract VideoFormat getEncodeParams(CaptureManager captureManager);

    public abstract void stop();

    public abstract void updateKeyFrameState(int width, int height);

    public abstract void updateEncodeConfig(int width, int height, float scale);

    public abstract void setNeedCrop(boolean needCrop);

    public abstract void resetCodec();

    public abstract boolean isHardwareEncoder();

    public abstract EncodeStatInfo getEncodeStatInfo();

    public abstract void dispose();

    public static VideoSender create(Context context, SenderManager.SendProfile type, SenderShared shared, AudioFrameSource audioSource, int id) {
        // Construction is handed to VideoSender2's own static create with the same arguments.
        return VideoSender2.create(context, type, shared, audioSource, id);

    }
}
