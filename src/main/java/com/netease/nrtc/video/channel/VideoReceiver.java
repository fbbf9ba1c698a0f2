package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.video.VideoFrame2;
import com.netease.nrtc.video.base.CaptureEventListener;
import com.netease.nrtc.video.base.ReceiveStats;
import com.netease.nrtc.video.frame.FrameOutputQueue;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;

/**
 * Receiving side of one video channel. create() is the only factory here and always returns
 * VideoReceiver2.
 */
public abstract class VideoReceiver {

    public abstract void setProtocolVersion(int ver);

    public abstract boolean isHardwareCodec();

    public abstract void onFrameReceived(int type, byte[] data, int length, boolean isKeyFrame);

    public abstract void dispose();

    public abstract void setDeviceOrientation(int orientation);

    public abstract ReceiveStats getStats();

    public abstract DecodeStatInfo getDecodeStats();

    public abstract void setVideoType(int type);

    public abstract boolean snapshot();

    public abstract void setReceiving(boolean receiving);

    public abstract boolean isReceiving();

    public abstract boolean setRenderHandle(long renderHandle);

    public abstract boolean setRenderer(IVideoRender renderer, boolean isMirror, int rotateDegree);

    public abstract void refreshCodec();

    public abstract void setCodecType(int type);

    public abstract void setRendering(boolean isRendering);

    public abstract void setAutoRotate(boolean autoRotate);

    /**
     * channelId and receiverId are passed through unchanged. Decoded frames are meant to go to
     * frameBuffer, and capture events to listener.
     */
    public static VideoReceiver create(Context context, EglBase.Context eglContext, FrameOutputQueue<VideoFrame2> frameBuffer,
                                       CaptureEventListener listener, long channelId, int receiverId) {
        return new VideoReceiver2(context, eglContext, frameBuffer, listener, channelId, receiverId);
    }
}
