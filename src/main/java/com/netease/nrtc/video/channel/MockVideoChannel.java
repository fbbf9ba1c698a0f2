/*
 * Implements VideoSender with no encoder behind it. SenderManager's channel pool hands one out,
 * cached per profile, when a sender is looked up for a profile that has none and creation is not
 * requested. Control calls only write a trace line, frames given to onFrame are dropped with
 * result 0, and stats come back null.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.utility.DeviceEnvUtil;
import com.netease.nrtc.utility.SimulcastUtil;
import com.netease.nrtc.video.encoder.VideoFormat;
import com.netease.nrtc.video.processing.FrameContext;
import com.netease.yunxin.base.trace.Trace;

public class MockVideoChannel extends VideoSender {
    private final SenderManager.SendProfile profile;

    public MockVideoChannel(SenderManager.SendProfile sendProfile) {
        this.profile = sendProfile;
    }

    /**
     * Tagged with the profile's video type; written at error level on dev builds and at warning
     * level otherwise.
     */
    private void traceLog(String tag) {
        if (DeviceEnvUtil.isDevBuild()) {
            Trace.e("MockSender", profile.videoType(), tag);
        } else {
            Trace.w("MockSender", profile.videoType(), tag);
        }
    }

    @Override
    public void stop() {
        traceLog("forceKeyFrame");
    }

    @Override
    public void resetCodec() {
        traceLog("refreshVideoCodec");
    }

    @Override
    public boolean isHardwareEncoder() {
        traceLog("isCurrentHardwareCodec");
        return false;
    }

    @Override
    public VideoFormat getEncodeParams(CaptureManager capturer) {
        // Type 0 (High) returns the capture format unchanged and without a trace line; type 2
        // (Base) gets the normalized capture format; any other type, such as Unknown's 404, gets
        // VideoFormat(0, 0, 0).
        if (profile.videoType() == 0) {
            return capturer.getCurrentFormat();
        }
        traceLog("realCapability");
        if (profile.videoType() == 2) {
            return SimulcastUtil.normalizeResolution(capturer.getCurrentFormat());
        }
        return new VideoFormat(0, 0, 0);
    }

    @Override
    public void updateKeyFrameState(int drop_flag, int is_long_time_drop) {
        traceLog("onVideoDropFrame");
    }

    @Override
    public void setNeedCrop(boolean restart) {
        traceLog("resetVideoProfile");
    }

    @Override
    public int onFrame(CaptureManager capturer, SenderRenderer sender, FrameContext context, VideoFrame buffer, int rotationDegree) {
        return 0;
    }

    @Override
    public void updateEncodeConfig(int bps, int fps, float scale) {
    }

    @Override
    public void dispose() {

    }

    @Override
    public EncodeStatInfo getEncodeStatInfo() {
        return null;
    }
}
