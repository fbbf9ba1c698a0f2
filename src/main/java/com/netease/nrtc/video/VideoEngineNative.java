/*
 * Reference-counts a single native video engine handle and exposes the native calls for codec
 * setup, send rate and frame conversion. acquireRef and releaseRef change the count under a
 * ReentrantLock. The first successful acquire opens the trace and creates the engine. The release
 * that brings the count back to zero disposes the engine, returns the trace and clears the handle.
 * A release with no matching acquire is absorbed by clamping the count at zero.
 */
package com.netease.nrtc.video;

import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.locks.ReentrantLock;

public class VideoEngineNative {
    private int ref_count = 0;
    /**
     * Handle returned by the native create; set back to 0 after dispose.
     */
    private long nativeVideoEngine;
    private ReentrantLock lock;

    public VideoEngineNative() {
        this.lock = new ReentrantLock();
    }

    /**
     * Opens the trace before creating the engine. dispose_ reverses this order: it disposes first
     * and returns the trace last.
     */
    private long create_() {
        Trace.CreateTrace();
        Trace.i("VideoEngineNativeNew", "video engine create");
        return create();
    }

    private void dispose_() {
        dispose();
        Trace.i("VideoEngineNativeNew", "video engine dispose");
        Trace.ReturnTrace();
    }

    /**
     * Only the first acquirer decides whether the engine is created. If enableHardWareCodecSetting
     * is false, the increment is undone and false is returned, so a later call can still create
     * it. Later acquirers get true whatever the flag. E.g. count 0 with flag false stays 0 and
     * returns false; count 1 with any flag becomes 2 and returns true.
     */
    public boolean acquireRef(boolean enableHardWareCodecSetting) {
        try {
            lock.lock();
            ref_count++;
            if (ref_count == 1) {
                if (enableHardWareCodecSetting) {
                    Trace.i("VideoEngineNativeNew", "create video engine");
                    nativeVideoEngine = create_();
                    return true;
                } else {
                    ref_count--;
                    Trace.e("VideoEngineNativeNew", "acquire video engine failed");
                    return false;
                }
            } else {
                if (ref_count > 1) {
                    return true;
                } else {
                    Trace.e("VideoEngineNativeNew", "acquire video engine failed");
                    return false;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void releaseRef() {
        try {
            lock.lock();
            ref_count--;
            if (ref_count == 0) {
                // The time spent in the native dispose is measured and logged.
                long start = System.currentTimeMillis();
                dispose_();
                nativeVideoEngine = 0;
                long end = System.currentTimeMillis();
                Trace.i("VideoEngineNativeNew", "dispose video engine:" + (end - start));
            } else if (ref_count < 0) {
                ref_count = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    private native long create();

    private native void dispose();

    public native int init(boolean flag);

    public native void setSendRate(int bitrate, int frameRate);

    native void registerSendCodec(int codec, int width, int height, float frameRate, int startBitrate, int minBitrate, int maxBitrate, String codecParams);

    native void registerReceiveCodec(int codec);

    native void setRecTransport(long transport);

    native int remoteFrameToRender(byte[] data, int width, int height, byte[] output, int outWidth, int outHeight, int rotation, long timestamp);

    native int localFrameToRender(byte[] data, int width, int height, int rotation, int format, boolean mirror, byte[] output);

    native void localFrameToSend(byte[] data, int width, int height, int rotation, int format, boolean mirror, byte[] output, int destWidth, int destHeight, int stride, long timestamp, int[] result);

    public native int forceIntraFrame();

}
