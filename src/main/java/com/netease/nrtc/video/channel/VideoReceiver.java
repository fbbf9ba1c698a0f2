/*
 * Declares the operations of one video receive path, with no state of its own. These cover
 * incoming packets, decoding, rendering, recording, statistics and the receive and render
 * switches. create is the single factory and always builds a VideoReceiver2 from the given
 * contexts, output queue, listener and ids.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.video.VideoFrame2;
import com.netease.nrtc.video.encoder.CaptureEventListener;
import com.netease.nrtc.video.encoder.ReceiveStats;
import com.netease.nrtc.video.frame.FrameOutputQueue;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;

public abstract class VideoReceiver {

    public abstract void setProtocolVersion(int ver);

    public abstract boolean isHardwareDecoding();

    public abstract void addIncomingFrame(int sequenceNumber, byte[] data, int length, boolean lastPacket);

    public abstract void dispose();

    public abstract void setDeviceOrientation(int orientation);

    public abstract ReceiveStats getReceiveStats();

    public abstract DecodeStatInfo getDecodeStatInfo();

    public abstract void setVideoType(int type);

    public abstract boolean snapshot();

    public abstract void enableReceiving(boolean receiving);

    public abstract boolean isReceiving();

    public abstract boolean enableAVRecording(long nativeRecPtr);

    public abstract boolean setupRenderer(IVideoRender renderer, boolean mirror, int scalingType);

    public abstract void refreshVideoCodec();

    public abstract void setVideoCodecType(int type);

    public abstract void enableRendering(boolean rendering);

    public abstract boolean isRendering();

    public abstract void setAutoRotate(boolean autoRotate);

    public static VideoReceiver create(Context context, EglBase.Context eglContext, FrameOutputQueue<VideoFrame2> frameBuffer,
                                       CaptureEventListener listener, long channelId, int receiverId) {
        // Every argument is passed through unchanged.
        return new VideoReceiver2(context, eglContext, frameBuffer, listener, channelId, receiverId);
    }
}
