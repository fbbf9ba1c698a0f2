package com.netease.nrtc.video.processing;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.channel.SenderRenderer;
import com.netease.nrtc.video.channel.SenderShared;
import com.netease.nrtc.video.encoder.CaptureEventListener;

/**
 * Sets up what every sender shares. It lets the app filter the frame, through the new-style
 * filter (a frame in, a frame out) when that is on, else through the byte filter in the chosen
 * format; the filtered frame is the one sent, with or without a local preview. It also works out
 * the send rotation: carried with the packet from protocol version 2 on, turned into the pixels
 * before.
 */
public class SharedStage implements FrameStage {
    private final SenderShared shared;
    private final SenderRenderer renderer;

    public SharedStage(SenderShared shared, SenderRenderer renderer) {
        this.shared = shared;
        this.renderer = renderer;
    }

    @Override
    public VideoFrame process(FrameContext context, VideoFrame frame) {
        int upright = context.getUprightRotation();
        int total = context.isMirrored() ? (360 - upright) % 360 : upright;
        if (shared.getProtocolVersion() >= 2) {
            context.setEncodeRotation(0, total);
        } else {
            context.setEncodeRotation(total, 0);
        }
        context.setRawForSend(!context.isFrameFilter() && !context.isFrameFilterNew());

        CaptureEventListener listener = shared.getEncoder();
        if (listener == null) {
            return frame;
        }
        if (context.isFrameFilterNew()) {
            VideoFrame[] out = new VideoFrame[1];
            if (listener.onVideoFrameFilter(frame, out) && out[0] != null) {
                renderer.onRotatedFrame("SharedStage_filter", context, out[0].getBuffer(), out[0].getRotation());
                return out[0];
            }
        } else if (context.isFrameFilter()) {
            return filterBytes(listener, context, frame);
        }
        return frame;
    }

    private VideoFrame filterBytes(CaptureEventListener listener, FrameContext context, VideoFrame frame) {
        VideoFrame.Buffer buffer = frame.getBuffer().toFormat(context.getFrameFilterFormat());
        com.netease.nrtc.sdk.common.VideoFrame raw = new com.netease.nrtc.sdk.common.VideoFrame();
        raw.format = buffer.getFormat();
        raw.width = buffer.getWidth();
        raw.height = buffer.getHeight();
        raw.rotation = frame.getRotation();
        raw.data = new byte[Math.max(0, VideoUtils.calcBufferSize(raw.format, raw.width, raw.height))];
        raw.dataLen = raw.data.length;
        buffer.toBytes(raw.data);
        buffer.release();
        if (!listener.onVideoFrameFilter(raw, true) || raw.data == null) {
            return frame;
        }
        try {
            return new VideoFrame(VideoFrame.asBuffer(raw.data, raw.format, raw.width, raw.height), raw.rotation, frame.getTimestampMs());
        } catch (IllegalAccessException e) {
            return frame;
        }
    }
}
