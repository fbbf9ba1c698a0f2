/*
 * Holds one snapshot of video jitter-buffer statistics as long counters: frames in and out, key
 * and dropped frames, buffer hits by group, interval bounds, frame id range, render delay ratios
 * and stall count. Instances come from obtain, which reuses one of at most two soft-referenced
 * objects from a static pool under LOCK or builds a new one, then zeroes every field; recycle
 * returns them. Only four values have getters, and the rest have setters only.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
@SuppressWarnings("unused")
public final class VideoJitterStats {

    /**
     * A third object recycled while two are already pooled is not kept.
     */
    private static final int MAX_POOL_SIZE = 2;
    private static Queue<SoftReference<VideoJitterStats>> pool = new ArrayDeque<>(MAX_POOL_SIZE);
    /**
     * A private monitor shared by obtain and recycle; every access to the pool happens while it is
     * held.
     */
    private static final Object LOCK = new Object();

    private long inFrames; // 注入帧的数量
    private long outFrames; // 输出帧的数量
    private long inKeyFrames;
    private long outKeyFrames;
    private long inDropFrames;
    private long outDropFrames;
    private long outNullFrames;
    private long inClearBufferCount;
    private long invalidFrames;
    private long hitNextFrameCount;
    private long hitNextKeyFrameCount;
    private long hitGroupNormalCount;
    private long hitGroupLayer0Count;
    private long hitGroupLayer1Count;
    private long keyFrameCount;
    private long requestKeyFrameCount;
    /**
     * Min and max fields go to 0 on reset, not to extreme values. A 0 therefore cannot be told
     * apart from a value that was never set.
     */
    private long minRecvInterval; // 接收时延最小值
    private long maxRecvInterval; // 接收时延最大值
    private long minDecodeInterval; // 解码时延最小值
    private long maxDecodeInterval; // 解码时延最大值
    private long recvPacketSize;
    /**
     * Frame id bounds are zeroed on reset too, so the range reads 0 to 0 until both are set.
     */
    private long minFrameId;
    private long maxFrameId;
    private long sendPacketCount; // 发送包的数量
    private long lostOrderFrameCount;
    private long videoRenderDiffTimeOverLowLevelRation; // 渲染时间超过最小阈值的比例
    private long videoRenderDiffTimeOverHighLevelRation; // 渲染时间超过最大阈值的比例
    private long maxCacheTimeInBuffer; // 缓存在buffer中最大时间的帧
    private long videoStuckTimes; // 卡顿次数

    @CalledByNative
    @Keep
    public static VideoJitterStats obtain() {
        synchronized (LOCK) {
            VideoJitterStats stats = null;
            if (pool.size() > 0) {
                // A size above zero makes poll non-null, but the soft reference may already be
                // cleared, in which case get returns null and a new object is built.
                stats = pool.poll().get();
            }
            if (stats == null) {
                stats = new VideoJitterStats();
            }
            // Runs for new and pooled objects alike, so no value from a previous snapshot survives
            // into the returned one.
            stats.reset();
            return stats;
        }
    }

    private VideoJitterStats() {
    }

    /**
     * Must cover every field. A field added to the class but left out here would carry its last
     * value into the next obtain.
     */
    private void reset() {
        inFrames = 0;
        outFrames = 0;
        inKeyFrames = 0;
        outKeyFrames = 0;
        inDropFrames = 0;
        outDropFrames = 0;
        outNullFrames = 0;
        inClearBufferCount = 0;
        invalidFrames = 0;
        hitNextFrameCount = 0;
        hitNextKeyFrameCount = 0;
        hitGroupNormalCount = 0;
        hitGroupLayer0Count = 0;
        hitGroupLayer1Count = 0;
        keyFrameCount = 0;
        requestKeyFrameCount = 0;
        minRecvInterval = 0;
        maxRecvInterval = 0;
        minDecodeInterval = 0;
        maxDecodeInterval = 0;
        recvPacketSize = 0;
        minFrameId = 0;
        maxFrameId = 0;
        sendPacketCount = 0;
        lostOrderFrameCount = 0;
        videoRenderDiffTimeOverLowLevelRation = 0;
        videoRenderDiffTimeOverHighLevelRation = 0;
        maxCacheTimeInBuffer = 0;
        videoStuckTimes = 0;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (LOCK) {
            // The pool is first-in first-out: recycle A then B, and the next two obtains return A
            // then B. After recycle the caller must drop the object, since obtain may give it to
            // another user and zero it.
            if (pool.size() < MAX_POOL_SIZE) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * Each setter just stores its argument. No check ties related values together, such as in and
     * out frame counts or a min against its max.
     */
    @CalledByNative
    @Keep
    public void setInFrames(long inFrames) {
        this.inFrames = inFrames;
    }

    @CalledByNative
    @Keep
    public void setOutFrames(long outFrames) {
        this.outFrames = outFrames;
    }

    @CalledByNative
    @Keep
    public void setInKeyFrames(long inKeyFrames) {
        this.inKeyFrames = inKeyFrames;
    }

    @CalledByNative
    @Keep
    public void setOutKeyFrames(long outKeyFrames) {
        this.outKeyFrames = outKeyFrames;
    }

    @CalledByNative
    @Keep
    public void setInDropFrames(long inDropFrames) {
        this.inDropFrames = inDropFrames;
    }

    @CalledByNative
    @Keep
    public void setOutDropFrames(long outDropFrames) {
        this.outDropFrames = outDropFrames;
    }

    @CalledByNative
    @Keep
    public void setOutNullFrames(long outNullFrames) {
        this.outNullFrames = outNullFrames;
    }

    @CalledByNative
    @Keep
    public void setInClearBufferCount(long inClearBufferCount) {
        this.inClearBufferCount = inClearBufferCount;
    }

    @CalledByNative
    @Keep
    public void setInvalidFrames(long invalidFrames) {
        this.invalidFrames = invalidFrames;
    }

    @CalledByNative
    @Keep
    public void setHitNextFrameCount(long hitNextFrameCount) {
        this.hitNextFrameCount = hitNextFrameCount;
    }

    @CalledByNative
    @Keep
    public void setHitNextKeyFrameCount(long hitNextKeyFrameCount) {
        this.hitNextKeyFrameCount = hitNextKeyFrameCount;
    }

    @CalledByNative
    @Keep
    public void setHitGroupNormalCount(long hitGroupNormalCount) {
        this.hitGroupNormalCount = hitGroupNormalCount;
    }

    @CalledByNative
    @Keep
    public void setHitGroupLayer0Count(long hitGroupLayer0Count) {
        this.hitGroupLayer0Count = hitGroupLayer0Count;
    }

    @CalledByNative
    @Keep
    public void setHitGroupLayer1Count(long hitGroupLayer1Count) {
        this.hitGroupLayer1Count = hitGroupLayer1Count;
    }

    @CalledByNative
    @Keep
    public void setKeyFrameCount(long keyFrameCount) {
        this.keyFrameCount = keyFrameCount;
    }

    @CalledByNative
    @Keep
    public void setRequestKeyFrameCount(long requestKeyFrameCount) {
        this.requestKeyFrameCount = requestKeyFrameCount;
    }

    @CalledByNative
    @Keep
    public void setMinRecvInterval(long minRecvInterval) {
        this.minRecvInterval = minRecvInterval;
    }

    @CalledByNative
    @Keep
    public void setMaxRecvInterval(long maxRecvInterval) {
        this.maxRecvInterval = maxRecvInterval;
    }

    @CalledByNative
    @Keep
    public void setMinDecodeInterval(long minDecodeInterval) {
        this.minDecodeInterval = minDecodeInterval;
    }

    /**
     * One of only four getters in this class; most values set here can only be written.
     */
    public long getMaxDecodeInterval() {
        return maxDecodeInterval;
    }

    @CalledByNative
    @Keep
    public void setMaxDecodeInterval(long maxDecodeInterval) {
        this.maxDecodeInterval = maxDecodeInterval;
    }

    @CalledByNative
    @Keep
    public void setRecvPacketSize(long recvPacketSize) {
        this.recvPacketSize = recvPacketSize;
    }

    @CalledByNative
    @Keep
    public void setMinFrameId(long minFrameId) {
        this.minFrameId = minFrameId;
    }

    @CalledByNative
    @Keep
    public void setMaxFrameId(long maxFrameId) {
        this.maxFrameId = maxFrameId;
    }

    @CalledByNative
    @Keep
    public void setSendPacketCount(long sendPacketCount) {
        this.sendPacketCount = sendPacketCount;
    }

    @CalledByNative
    @Keep
    public void setLostOrderFrameCount(long lostOrderFrameCount) {
        this.lostOrderFrameCount = lostOrderFrameCount;
    }

    /**
     * Returned as long exactly as set; the class does no scaling of the ratio.
     */
    public long getVideoRenderDiffTimeOverLowLevelRation() {
        return videoRenderDiffTimeOverLowLevelRation;
    }

    @CalledByNative
    @Keep
    public void setVideoRenderDiffTimeOverLowLevelRation(long videoRenderDiffTimeOverLowLevelRation) {
        this.videoRenderDiffTimeOverLowLevelRation = videoRenderDiffTimeOverLowLevelRation;
    }

    public long getVideoRenderDiffTimeOverHighLevelRation() {
        return videoRenderDiffTimeOverHighLevelRation;
    }

    @CalledByNative
    @Keep
    public void setVideoRenderDiffTimeOverHighLevelRation(long videoRenderDiffTimeOverHighLevelRation) {
        this.videoRenderDiffTimeOverHighLevelRation = videoRenderDiffTimeOverHighLevelRation;
    }

    @CalledByNative
    @Keep
    public void setMaxCacheTimeInBuffer(long maxCacheTimeInBuffer) {
        this.maxCacheTimeInBuffer = maxCacheTimeInBuffer;
    }

    public long getVideoStuckTimes() {
        return videoStuckTimes;
    }

    @CalledByNative
    @Keep
    public void setVideoStuckTimes(long videoStuckTimes) {
        this.videoStuckTimes = videoStuckTimes;
    }

}
