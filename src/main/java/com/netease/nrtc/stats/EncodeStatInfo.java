/*
 * Holds one set of encoder statistics as plain int fields and hands instances out from a small
 * static pool of soft references. A caller gets an object from obtain, which reuses a pooled one
 * or builds a new one and then zeroes it. The caller fills it through the setters, reads it
 * through the getters and returns it with recycle. Both pool methods lock on the class object, so
 * pool access is serialized, but the fields themselves have no guard.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
@SuppressWarnings("unused")
public class EncodeStatInfo {

    /**
     * At most two returned objects are kept, and a recycle beyond that leaves the object to the
     * garbage collector.
     */
    private static final int MAX_POOL_SIZE = 2;
    private static final Queue<SoftReference<EncodeStatInfo>> pool = new ArrayDeque<>(MAX_POOL_SIZE);

    private int encodeFrameRate; // 编码帧率
    private int skipFrameRate; // 编码前跳帧率
    private int encodeBitrate; // 编码码率
    private int encodeForceIFrame;
    private int encodeGop; // 编码出来的最近的IDR之间的帧数
    private int encodeUsage; // 该路视频流的编码性能阈值
    private int encodeQp; // 该路视频流编码的QP值

    @CalledByNative
    @Keep
    public static EncodeStatInfo obtain() {
        synchronized (EncodeStatInfo.class) {
            // Soft references let the collector reclaim pooled objects under memory pressure; a
            // cleared reference yields null and falls through to a fresh instance. Polling takes
            // the oldest entry: recycle A then B, and the next obtain returns A.
            SoftReference<EncodeStatInfo> weakRef = pool.poll();
            EncodeStatInfo info = weakRef != null ? weakRef.get() : null;
            if (info == null) {
                info = new EncodeStatInfo();
            }
            // Zeroing here rather than in recycle means a reused object never carries the previous
            // user's values.
            info.reset();
            return info;
        }
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (EncodeStatInfo.class) {
            // The caller must stop using the object after this call, since the next obtain may
            // hand it to someone else and zero it.
            if (pool.size() < MAX_POOL_SIZE) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    private EncodeStatInfo() {
    }

    public int getEncodeFrameRate() {
        return encodeFrameRate;
    }

    @CalledByNative
    @Keep
    public void setEncodeFrameRate(int encodeFrameRate) {
        this.encodeFrameRate = encodeFrameRate;
    }

    public int getSkipFrameRate() {
        return skipFrameRate;
    }

    @CalledByNative
    @Keep
    public void setSkipFrameRate(int skipFrameRate) {
        this.skipFrameRate = skipFrameRate;
    }

    public int getEncodeBitrate() {
        return encodeBitrate;
    }

    public void setEncodeBitrate(int encodeBitrate) {
        this.encodeBitrate = encodeBitrate;
    }

    public int getEncodeForceIFrame() {
        return encodeForceIFrame;
    }

    @CalledByNative
    @Keep
    public void setEncodeForceIFrame(int encodeForceIFrame) {
        this.encodeForceIFrame = encodeForceIFrame;
    }

    public int getEncodeGop() {
        return encodeGop;
    }

    @CalledByNative
    @Keep
    public void setEncodeGop(int encodeGop) {
        this.encodeGop = encodeGop;
    }

    public int getEncodeUsage() {
        return encodeUsage;
    }

    @CalledByNative
    @Keep
    public void setEncodeUsage(int encodeUsage) {
        this.encodeUsage = encodeUsage;
    }

    public int getEncodeQp() {
        return encodeQp;
    }

    public void setEncodeQp(int encodeQp) {
        this.encodeQp = encodeQp;
    }

    private void reset() {
        encodeFrameRate = 0;
        skipFrameRate = 0;
        encodeBitrate = 0;
        encodeGop = 0;
        encodeForceIFrame = 0;
        encodeUsage = 0;
        encodeQp = 0;
    }
}
