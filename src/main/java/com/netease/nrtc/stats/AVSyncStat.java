/*
 * Holds one snapshot of audio/video sync statistics that native code fills in and Java code reads.
 * Native code calls obtain() for a zeroed instance, fills it with the annotated setters, and calls
 * recycle() to hand it back. A static pool of soft references, guarded by one lock, holds at most
 * two spare instances. copyFrom lets Java copy a snapshot into an instance it keeps, because a
 * pooled instance may be reset and reused as soon as it is recycled.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public class AVSyncStat {
    /**
     * Spare instances wait here between recycle() and obtain(). They are held softly, so the
     * garbage collector may clear them under memory pressure. The initial capacity of 2 matches
     * the cap that recycle() enforces.
     */
    private static Queue<SoftReference<AVSyncStat>> pool = new ArrayDeque<>(2);
    private static final Object lock = new Object();

    @CalledByNative
    @Keep
    public static AVSyncStat obtain() {
        // obtain() and recycle() both change the shared pool and run on whatever threads call
        // them, so both lock this one monitor.
        synchronized (lock) {
            AVSyncStat instance = null;
            if (pool.size() > 0) {
                // The referent may already have been cleared by the garbage collector, in which
                // case get() returns null and the null check below creates a fresh object.
                instance = pool.poll().get();
            }
            if (instance == null) {
                instance = new AVSyncStat();
            }
            // Reset runs on new and reused instances alike, so a caller never sees values left by
            // an earlier owner.
            instance.reset();
            return instance;
        }
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (lock) {
            // Once two instances are queued, further recycled objects are dropped and left to the
            // garbage collector. Recycling the same instance twice without an obtain in between
            // would queue it twice, so callers must recycle each instance only once and stop using
            // it afterwards.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * The two timestamps are set only through the plain Java setters at the end of the class. They
     * are cleared by reset() but are not read anywhere here, and copyFrom leaves them as they are.
     */
    private long baseTimestamp;
    private long lastTimestamp;
    private long maxVideoAudioTimestampDiff;
    private long maxAudioVideoTimestampDiff;
    private long audioJitterbufferExtraDelay;
    private long videoAccelerateFastNum;
    private long videoAccelerateMediumNum;
    private long videoAccelerateSlowNum;
    private long videoDecelerateFastNum;
    private long videoDecelerateMediumNum;
    private long videoDecelerateSlowNum;
    private long audioAccelerateNum;
    private long audioDecelerateNum;
    private long decodeOnlyFrames;
    private long totalDecodeOnlyFrames;

    /**
     * Private, so instances come only from obtain() and always start reset.
     */
    private AVSyncStat() {

    }

    private void reset() {
        baseTimestamp = 0;
        lastTimestamp = 0;
        maxVideoAudioTimestampDiff = 0;
        maxAudioVideoTimestampDiff = 0;
        audioJitterbufferExtraDelay = 0;
        videoAccelerateFastNum = 0;
        videoAccelerateMediumNum = 0;
        videoAccelerateSlowNum = 0;
        videoDecelerateFastNum = 0;
        videoDecelerateMediumNum = 0;
        videoDecelerateSlowNum = 0;
        audioAccelerateNum = 0;
        audioDecelerateNum = 0;
        decodeOnlyFrames = 0;
        totalDecodeOnlyFrames = 0;
    }

    /**
     * Overwrites the two diff maxima, the extra delay and the ten counters with the values of
     * other, which must not be null. The copy is not synchronized, so other must not be refilled
     * or recycled while it runs.
     */
    public void copyFrom(AVSyncStat other) {
        this.maxVideoAudioTimestampDiff = other.maxVideoAudioTimestampDiff;
        this.maxAudioVideoTimestampDiff = other.maxAudioVideoTimestampDiff;
        this.audioJitterbufferExtraDelay = other.audioJitterbufferExtraDelay;
        this.videoAccelerateFastNum = other.videoAccelerateFastNum;
        this.videoAccelerateMediumNum = other.videoAccelerateMediumNum;
        this.videoAccelerateSlowNum = other.videoAccelerateSlowNum;
        this.videoDecelerateFastNum = other.videoDecelerateFastNum;
        this.videoDecelerateMediumNum = other.videoDecelerateMediumNum;
        this.videoDecelerateSlowNum = other.videoDecelerateSlowNum;
        this.audioAccelerateNum = other.audioAccelerateNum;
        this.audioDecelerateNum = other.audioDecelerateNum;
        this.decodeOnlyFrames = other.decodeOnlyFrames;
        this.totalDecodeOnlyFrames = other.totalDecodeOnlyFrames;
    }

    public long getMaxVideoAudioTimestampDiff() {
        return maxVideoAudioTimestampDiff;
    }

    @CalledByNative
    @Keep
    public void setMaxVideoAudioTimestampDiff(long maxVideoAudioTimestampDiff) {
        this.maxVideoAudioTimestampDiff = maxVideoAudioTimestampDiff;
    }

    public long getMaxAudioVideoTimestampDiff() {
        return maxAudioVideoTimestampDiff;
    }

    @CalledByNative
    @Keep
    public void setMaxAudioVideoTimestampDiff(long maxAudioVideoTimestampDiff) {
        this.maxAudioVideoTimestampDiff = maxAudioVideoTimestampDiff;
    }

    public long getAudioJitterbufferExtraDelay() {
        return audioJitterbufferExtraDelay;
    }

    @CalledByNative
    @Keep
    public void setAudioJitterbufferExtraDelay(long audioJitterbufferExtraDelay) {
        this.audioJitterbufferExtraDelay = audioJitterbufferExtraDelay;
    }

    @CalledByNative
    @Keep
    public void setVideoAccelerateFastNum(long videoAccelerateFastNum) {
        this.videoAccelerateFastNum = videoAccelerateFastNum;
    }

    @CalledByNative
    @Keep
    public void setVideoAccelerateMediumNum(long videoAccelerateMediumNum) {
        this.videoAccelerateMediumNum = videoAccelerateMediumNum;
    }

    @CalledByNative
    @Keep
    public void setVideoAccelerateSlowNum(long videoAccelerateSlowNum) {
        this.videoAccelerateSlowNum = videoAccelerateSlowNum;
    }

    @CalledByNative
    @Keep
    public void setVideoDecelerateFastNum(long videoDecelerateFastNum) {
        this.videoDecelerateFastNum = videoDecelerateFastNum;
    }

    @CalledByNative
    @Keep
    public void setVideoDecelerateMediumNum(long videoDecelerateMediumNum) {
        this.videoDecelerateMediumNum = videoDecelerateMediumNum;
    }

    @CalledByNative
    @Keep
    public void setVideoDecelerateSlowNum(long videoDecelerateSlowNum) {
        this.videoDecelerateSlowNum = videoDecelerateSlowNum;
    }

    @CalledByNative
    @Keep
    public void setAudioAccelerateNum(long audioAccelerateNum) {
        this.audioAccelerateNum = audioAccelerateNum;
    }

    @CalledByNative
    @Keep
    public void setAudioDecelerateNum(long audioDecelerateNum) {
        this.audioDecelerateNum = audioDecelerateNum;
    }

    public long getDecodeOnlyFrames() {
        return decodeOnlyFrames;
    }

    @CalledByNative
    @Keep
    public void setDecodeOnlyFrames(long decodeOnlyFrames) {
        this.decodeOnlyFrames = decodeOnlyFrames;
    }

    @CalledByNative
    @Keep
    public void setTotalDecodeOnlyFrames(long totalDecodeOnlyFrames) {
        this.totalDecodeOnlyFrames = totalDecodeOnlyFrames;
    }

    public void setBaseTimestamp(long baseTimestamp) {
        this.baseTimestamp = baseTimestamp;
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }
}
