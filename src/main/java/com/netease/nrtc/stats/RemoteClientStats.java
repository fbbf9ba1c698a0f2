/*
 * Holds one snapshot of receive-side statistics for a remote peer: byte totals, loss and recovery
 * rates, retransmission figures, buffering times and arrival reordering. Instances come only from
 * obtain, which reuses one of at most two soft-referenced pooled objects under LOCK or builds a
 * new one, then runs reset; recycle hands them back. The reorder distribution is an int array that
 * is read and replaced whole, so it is shared by reference and never copied.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

/**
 * 对端统计数据
 */
@Keep
@SuppressWarnings("unused")
public final class RemoteClientStats {

    /**
     * Objects recycled beyond two are not pooled and are left to the garbage collector.
     */
    private static final int MAX_POOL_SIZE = 2;
    private static Queue<SoftReference<RemoteClientStats>> pool = new ArrayDeque<>(MAX_POOL_SIZE);
    private static final Object LOCK = new Object();

    private long audioRcvBytes; // 对端到本端的音频接收字节总数
    private long videoRcvBytes; // 对端到本端的视频接收字节总数
    private int videoFrameRecoverRatio; // 对端到本端的视频帧恢复率
    private long videoRedundancyRate; // 对端到本端的视频冗余率
    private int videoLossRate; // 对端到本端的视频丢包率
    private int audioLossRate; // 对端到本端的音频丢包率
    private int audioRemainLossRate; // 对端到本端的音频在FEC、ARQ恢复后的丢包率
    private int videoRemainLossRate; // 对端到本端的视频在FEC、ARQ恢复后的丢包率
    private int videoRetransmitFailedCount; // 重传失败的包数
    private int videoArqDelay; // 视频重传延时时间
    private int audioRetransmitFailedCount; // 音频重传失败
    private int audioArqDelay; // 音频重传延时时间
    private int videoJitterBufferTime; // 视频缓存时间
    private int videoMakeFrameTime; // 形成一帧的时间
    private int disOrderScale; // 到达乱序程度
    private int disOrderCount; // 到达乱序个数
    /**
     * Starts with three slots. reset keeps whatever array is current and zeroes it in place, so
     * its length follows the last array set.
     */
    private int[] networkReorderDistribution = new int[3]; // 乱序分布

    @CalledByNative
    @Keep
    public static RemoteClientStats obtain() {
        synchronized (LOCK) {
            RemoteClientStats stats = null;
            if (pool.size() > 0) {
                // A size above zero guarantees that poll returns a reference. get returns null
                // once the collector has cleared it, and a fresh object is built instead.
                stats = pool.poll().get();
            }
            if (stats == null) {
                stats = new RemoteClientStats();
            }
            // Zeroes the fields listed in reset on both paths, whether the object is new or
            // pooled.
            stats.reset();
            return stats;
        }
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (LOCK) {
            if (pool.size() < MAX_POOL_SIZE) {
                // With two pooled, a third recycle sees size 2, fails the check and is dropped.
                // The caller must not keep using the object, since the next obtain may return it
                // and reset it.
                pool.add(new SoftReference<>(this));
            }
        }
    }

    private RemoteClientStats() {
    }

    private void reset() {
        audioRcvBytes = 0;
        videoRcvBytes = 0;
        videoFrameRecoverRatio = 0;
        videoRedundancyRate = 0;
        videoLossRate = 0;
        audioLossRate = 0;
        // Fills the current array in place rather than allocating a new one, so a caller still
        // holding it from getNetworkReorderDistribution sees the zeros.
        Arrays.fill(networkReorderDistribution, 0);
        videoRetransmitFailedCount = 0;
        videoArqDelay = 0;
        audioRetransmitFailedCount = 0;
        audioArqDelay = 0;
        videoJitterBufferTime = 0;
        videoMakeFrameTime = 0;
        disOrderScale = 0;
        disOrderCount = 0;
    }

    public long getAudioRcvBytes() {
        return audioRcvBytes;
    }

    @CalledByNative
    @Keep
    public void setAudioRcvBytes(long audioRcvBytes) {
        this.audioRcvBytes = audioRcvBytes;
    }

    public long getVideoRcvBytes() {
        return videoRcvBytes;
    }

    @CalledByNative
    @Keep
    public void setVideoRcvBytes(long videoRcvBytes) {
        this.videoRcvBytes = videoRcvBytes;
    }

    public int getVideoFrameRecoverRatio() {
        return videoFrameRecoverRatio;
    }

    @CalledByNative
    @Keep
    public void setVideoFrameRecoverRatio(int videoFrameRecoverRatio) {
        this.videoFrameRecoverRatio = videoFrameRecoverRatio;
    }

    public long getVideoRedundancyRate() {
        return videoRedundancyRate;
    }

    @CalledByNative
    @Keep
    public void setVideoRedundancyRate(long videoRedundancyRate) {
        this.videoRedundancyRate = videoRedundancyRate;
    }

    public int getAudioRemainLossRate() {
        return audioRemainLossRate;
    }

    @CalledByNative
    @Keep
    public void setAudioRemainLossRate(int audioRemainLossRate) {
        this.audioRemainLossRate = audioRemainLossRate;
    }

    public int getVideoRemainLossRate() {
        return videoRemainLossRate;
    }

    @CalledByNative
    @Keep
    public void setVideoRemainLossRate(int videoRemainLossRate) {
        this.videoRemainLossRate = videoRemainLossRate;
    }

    public int getVideoLossRate() {
        return videoLossRate;
    }

    @CalledByNative
    @Keep
    public void setVideoLossRate(int videoLossRate) {
        this.videoLossRate = videoLossRate;
    }

    public int getAudioLossRate() {
        return audioLossRate;
    }

    @CalledByNative
    @Keep
    public void setAudioLossRate(int audioLossRate) {
        this.audioLossRate = audioLossRate;
    }

    @CalledByNative
    @Keep
    public int[] getNetworkReorderDistribution() {
        // Returns the live array, not a copy. Writes through it change this object's state and
        // last until reset zeroes them.
        return networkReorderDistribution;
    }

    @CalledByNative
    @Keep
    public void setNetworkReorderDistribution(int[] networkReorderDistribution) {
        // Stores the caller's array by reference with no length check. Changes the caller later
        // makes to it show through here, and reset will zero that same array.
        this.networkReorderDistribution = networkReorderDistribution;
    }

    /**
     * This value and the next three are only stored; this class has no getter for them.
     */
    @CalledByNative
    @Keep
    public void setVideoRetransmitFailedCount(int videoRetransmitFailedCount) {
        this.videoRetransmitFailedCount = videoRetransmitFailedCount;
    }

    @CalledByNative
    @Keep
    public void setVideoArqDelay(int videoArqDelay) {
        this.videoArqDelay = videoArqDelay;
    }

    @CalledByNative
    @Keep
    public void setAudioRetransmitFailedCount(int audioRetransmitFailedCount) {
        this.audioRetransmitFailedCount = audioRetransmitFailedCount;
    }

    @CalledByNative
    @Keep
    public void setAudioArqDelay(int audioArqDelay) {
        this.audioArqDelay = audioArqDelay;
    }

    public int getVideoJitterBufferTime() {
        return videoJitterBufferTime;
    }

    @CalledByNative
    @Keep
    public void setVideoJitterBufferTime(int videoJitterBufferTime) {
        this.videoJitterBufferTime = videoJitterBufferTime;
    }

    public int getVideoMakeFrameTime() {
        return videoMakeFrameTime;
    }

    @CalledByNative
    @Keep
    public void setVideoMakeFrameTime(int videoMakeFrameTime) {
        this.videoMakeFrameTime = videoMakeFrameTime;
    }

    public int getDisOrderScale() {
        return disOrderScale;
    }

    @CalledByNative
    @Keep
    public void setDisOrderScale(int disOrderScale) {
        this.disOrderScale = disOrderScale;
    }

    public int getDisOrderCount() {
        return disOrderCount;
    }

    @CalledByNative
    @Keep
    public void setDisOrderCount(int disOrderCount) {
        this.disOrderCount = disOrderCount;
    }

}
