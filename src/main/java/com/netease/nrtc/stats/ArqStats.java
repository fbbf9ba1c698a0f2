/*
 * Carries one snapshot of retransmission and FEC statistics for audio and video, filled by native
 * code through the annotated setters. The values go out only through toString, since the class has
 * no getters. Instances are reused: native code calls obtain() to get a zeroed object from a
 * two-slot pool of soft references and recycle() to return it. Both pool methods share one static
 * lock.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class ArqStats {
    private static Queue<SoftReference<ArqStats>> pool = new ArrayDeque<>(2);
    private static final Object lock = new Object();

    @CalledByNative
    @Keep
    public static ArqStats obtain() {
        // The lock serialises pool access between the obtaining and recycling threads.
        synchronized (lock) {
            ArqStats instance = null;
            if (pool.size() > 0) {
                // A soft reference can come back empty after garbage collection. The null check
                // below then falls back to a new instance.
                instance = pool.poll().get();
            }
            if (instance == null) {
                instance = new ArqStats();
            }
            // Reset runs on every instance handed out, pooled or new, so leftover numbers from a
            // previous snapshot never leak into the next one.
            instance.reset();
            return instance;
        }
    }

    /**
     * Clears all sixteen counters. The order mirrors the field list: eight video/audio
     * retransmission and NACK values, then eight packet totals.
     */
    private void reset() {
        videoRetransmitFailedCount = 0;
        videoArqDelay = 0;
        videoMaxNackIntervalFirstTime = 0;
        videoMaxNackInterval = 0;
        audioRetransmitFailedCount = 0;
        audioArqDelay = 0;
        audioMaxNackIntervalFirstTime = 0;
        audioMaxNackInterval = 0;
        videoTotalPtks = 0;
        videoArqPkts = 0;
        videoFecPkts = 0;
        videoMaxRespondPkts = 0;
        audioTotalPtks = 0;
        audioArqPkts = 0;
        audioFecPkts = 0;
        audioMaxRespondPkts = 0;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (lock) {
            // Caps the spare pool at two entries. Extra recycled instances are simply not kept,
            // and a caller must recycle an instance only once and not use it afterwards.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * The first eight fields are per-direction retransmission failures, ARQ delay and NACK
     * interval figures. The last eight are packet counts. The "Ptks" spelling is used consistently
     * in the setter names that native code looks up.
     */
    private long videoRetransmitFailedCount;
    private long videoArqDelay;
    private long videoMaxNackIntervalFirstTime;
    private long videoMaxNackInterval;
    private long audioRetransmitFailedCount;
    private long audioArqDelay;
    private long audioMaxNackIntervalFirstTime;
    private long audioMaxNackInterval;
    private long videoTotalPtks;
    private long videoArqPkts;
    private long videoFecPkts;
    private long videoMaxRespondPkts;
    private long audioTotalPtks;
    private long audioArqPkts;
    private long audioFecPkts;
    private long audioMaxRespondPkts;

    /**
     * Private constructor: obtain() is the only way to get an instance, which guarantees reset
     * state.
     */
    private ArqStats() {
    }

    /**
     * Each setter only stores the value given by native code. There is no range check, so negative
     * or huge values pass through unchanged.
     */
    @CalledByNative
    @Keep
    public void setVideoRetransmitFailedCount(long videoRetransmitFailedCount) {
        this.videoRetransmitFailedCount = videoRetransmitFailedCount;
    }

    @CalledByNative
    @Keep
    public void setVideoArqDelay(long videoArqDelay) {
        this.videoArqDelay = videoArqDelay;
    }

    @CalledByNative
    @Keep
    public void setVideoMaxNackIntervalFirstTime(long videoMaxNackIntervalFirstTime) {
        this.videoMaxNackIntervalFirstTime = videoMaxNackIntervalFirstTime;
    }

    @CalledByNative
    @Keep
    public void setVideoMaxNackInterval(long videoMaxNackInterval) {
        this.videoMaxNackInterval = videoMaxNackInterval;
    }

    @CalledByNative
    @Keep
    public void setAudioRetransmitFailedCount(long audioRetransmitFailedCount) {
        this.audioRetransmitFailedCount = audioRetransmitFailedCount;
    }

    @CalledByNative
    @Keep
    public void setAudioArqDelay(long audioArqDelay) {
        this.audioArqDelay = audioArqDelay;
    }

    @CalledByNative
    @Keep
    public void setAudioMaxNackIntervalFirstTime(long audioMaxNackIntervalFirstTime) {
        this.audioMaxNackIntervalFirstTime = audioMaxNackIntervalFirstTime;
    }

    @CalledByNative
    @Keep
    public void setAudioMaxNackInterval(long audioMaxNackInterval) {
        this.audioMaxNackInterval = audioMaxNackInterval;
    }

    @CalledByNative
    @Keep
    public void setVideoTotalPtks(long videoTotalPtks) {
        this.videoTotalPtks = videoTotalPtks;
    }

    @CalledByNative
    @Keep
    public void setVideoArqPkts(long videoArqPkts) {
        this.videoArqPkts = videoArqPkts;
    }

    @CalledByNative
    @Keep
    public void setVideoFecPkts(long videoFecPkts) {
        this.videoFecPkts = videoFecPkts;
    }

    @CalledByNative
    @Keep
    public void setVideoMaxRespondPkts(long videoMaxRespondPkts) {
        this.videoMaxRespondPkts = videoMaxRespondPkts;
    }

    @CalledByNative
    @Keep
    public void setAudioTotalPtks(long audioTotalPtks) {
        this.audioTotalPtks = audioTotalPtks;
    }

    @CalledByNative
    @Keep
    public void setAudioArqPkts(long audioArqPkts) {
        this.audioArqPkts = audioArqPkts;
    }

    @CalledByNative
    @Keep
    public void setAudioFecPkts(long audioFecPkts) {
        this.audioFecPkts = audioFecPkts;
    }

    @CalledByNative
    @Keep
    public void setAudioMaxRespondPkts(long audioMaxRespondPkts) {
        this.audioMaxRespondPkts = audioMaxRespondPkts;
    }

    /**
     * Prints every counter in declaration order. It is the only way this class exposes its values
     * to Java code.
     */
    @Override
    public String toString() {
        return "ArqStats{" +
                "videoRetransmitFailedCount=" + videoRetransmitFailedCount +
                ", videoArqDelay=" + videoArqDelay +
                ", videoMaxNackIntervalFirstTime=" + videoMaxNackIntervalFirstTime +
                ", videoMaxNackInterval=" + videoMaxNackInterval +
                ", audioRetransmitFailedCount=" + audioRetransmitFailedCount +
                ", audioArqDelay=" + audioArqDelay +
                ", audioMaxNackIntervalFirstTime=" + audioMaxNackIntervalFirstTime +
                ", audioMaxNackInterval=" + audioMaxNackInterval +
                ", videoTotalPtks=" + videoTotalPtks +
                ", videoArqPkts=" + videoArqPkts +
                ", videoFecPkts=" + videoFecPkts +
                ", videoMaxRespondPkts=" + videoMaxRespondPkts +
                ", audioTotalPtks=" + audioTotalPtks +
                ", audioArqPkts=" + audioArqPkts +
                ", audioFecPkts=" + audioFecPkts +
                ", audioMaxRespondPkts=" + audioMaxRespondPkts + "}";
    }
}
