/*
 * Wraps one native video engine object behind a long handle. initialize creates it from a
 * caller-supplied handle, each public method forwards its arguments plus that handle to a native
 * method, and dispose frees it and sets the handle back to 0. Only initialize, dispose and the two
 * stat queries are synchronized. The stat queries check for a 0 handle and return an obtained
 * empty info object instead of calling native code; the other methods pass the handle as is.
 */
package com.netease.nrtc.video;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.yunxin.base.trace.Trace;

/**
 * Bridge to jni native video object
 */
public class VideoNative {
    /**
     * Address of the native object: 0 before initialize, after a failed create and after dispose.
     */
    private long nativeHandle;

    /**
     * Starts tracing before creating the native object; returns false when createNative yields 0.
     */
    public synchronized boolean initialize(long handle) {
        Trace.CreateTrace();
        Trace.i("VideoNative", "video engine create");
        nativeHandle = createNative(handle);
        return nativeHandle != 0;
    }

    /**
     * Pairs with initialize: frees the native object, zeroes the handle, then calls
     * Trace.ReturnTrace to match the earlier Trace.CreateTrace.
     */
    public synchronized void dispose() {
        disposeNative(nativeHandle);
        nativeHandle = 0;
        Trace.i("VideoNative", "video engine dispose");
        Trace.ReturnTrace();
    }

    /**
     * The return code comes straight from the native side; hwEnable and codecName arrive in the
     * native parameters named enable and version.
     */
    public int setSendCodec(int codecType, int maxWidth, int maxHeight, float maxFps, int startBitrate,
            int minBitrate, int maxBitrate, boolean hwEnable, String codecName, int maxPayloadSize) {
        return registerSendCodec(nativeHandle, codecType, maxWidth, maxHeight, maxFps, startBitrate,
                minBitrate, maxBitrate, hwEnable, codecName, maxPayloadSize);
    }

    public int setReceiveCodec(int codecType, int maxWidth, int maxHeight) {
        return registerReceiveCodec(nativeHandle, codecType, maxWidth, maxHeight);
    }

    public int applyBitrate(int bitrate) {
        return setBitrate(nativeHandle, bitrate);
    }

    public int applyFrameRate(float fps) {
        return setFrameRate(nativeHandle, fps);
    }

    public int sendKeyFrameRequest() {
        return requestKeyFrame(nativeHandle);
    }

    public boolean enableAVRecording(long recordHandle) {
        return registerAVRecording(nativeHandle, recordHandle);
    }

    /**
     * Passes the buffer, its format, the millisecond timestamp and the rotation as separate
     * arguments rather than the frame object.
     */
    public int encodeFrame(VideoFrame frame) {
        return onFrameEncode(nativeHandle, frame.getBuffer(), frame.getTimestampMs(),
                frame.getRotation(), frame.getBuffer().getFormat());
    }

    public void setFrameSender(FrameEncodedCallback sender) {
        registerSender(nativeHandle, sender);
    }

    public void setRenderHandle(long renderHandle) {
        registerRender(nativeHandle, renderHandle);
    }

    /**
     * Hands len bytes of data with codec, format, rotation and timestamp to the native side; the
     * result code is the native one.
     */
    public int renderRemoteFrame(byte[] data, int len, boolean isKeyFrame, int format,
            int codecType, int rotationDegree, long timeStamp, boolean lastOneFragment) {
        return onRemoteFrameRending(nativeHandle, data, len, isKeyFrame, format, codecType,
                rotationDegree, timeStamp, lastOneFragment);
    }

    public void applyHwAcceleration(Object context) {
        setVideoHwAcceleration(nativeHandle, context);
    }

    /**
     * Synchronized with dispose, so the handle check and the native call see the same handle; with
     * no native object, an obtained EncodeStatInfo is returned.
     */
    public synchronized EncodeStatInfo queryEncodeStat() {
        if (nativeHandle == 0) {
            return EncodeStatInfo.obtain();
        }

        return getEncodeStat(nativeHandle);
    }

    /**
     * Same pattern as queryEncodeStat, returning an obtained DecodeStatInfo when there is no
     * native object.
     */
    public synchronized DecodeStatInfo queryDecodeStat() {
        if (nativeHandle == 0) {
            return DecodeStatInfo.obtain();
        }

        return getDecodeStat(nativeHandle);
    }

    /**
     * Native interfaces
     */
    private native long createNative(long handle);

    private native void disposeNative(long nativeHandle);

    private native void setVideoHwAcceleration(long nativeHandle, Object context);

    private native int registerSendCodec(
            long nativeHandle, int codecType, int maxWidth, int maxHeight,
            float maxFps, int startBitrate, int minBitrate, int maxBitrate,
            boolean enable, String version, int maxPayloadSize);

    private native int registerReceiveCodec(long nativeHandle, int codecType, int maxWidth, int maxHeight);

    private native int setBitrate(long nativeHandle, int bitrate);

    private native int setFrameRate(long nativeHandle, float fps);

    private native int requestKeyFrame(long nativeHandle);

    private native boolean registerAVRecording(long nativeHandle, long recordHandle);

    private native int onFrameEncode(long nativeHandle, VideoFrame.Buffer buffer, long timestampMs,
            int rotation, int format);

    private native void registerSender(long nativeHandle, FrameEncodedCallback sender);

    private native void registerRender(long nativeHandle, long renderHandle);

    private native int onRemoteFrameRending(long nativeHandle, byte[] data, int len, boolean iskeyframe,
            int format, int codecType, int rotationDegree, long timeStamp, boolean lastOneFragment);

    private native EncodeStatInfo getEncodeStat(long nativeHandle);

    private native DecodeStatInfo getDecodeStat(long nativeHandle);
}
