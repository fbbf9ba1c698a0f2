/*
 * Holds one snapshot of received-audio statistics: packet counts by kind, freeze and stuck
 * figures, and a set of jitter-buffer counters, all filled by native code through the annotated
 * setters. Java code reads the values back through the getters. Native code obtains a reset
 * instance from a two-slot pool of soft references, fills it and recycles it. Pool access is
 * serialised by one static lock.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class AudioRxInfo {
    private static Queue<SoftReference<AudioRxInfo>> pool = new ArrayDeque<>(2);
    private static final Object lock = new Object();

    @CalledByNative
    @Keep
    public static AudioRxInfo obtain() {
        // Both obtain() and recycle() lock this shared object, because they change the same static
        // queue.
        synchronized (lock) {
            AudioRxInfo instance = null;
            if (pool.size() > 0) {
                // The softly held instance may already be gone after garbage collection, in which
                // case a new one is created.
                instance = pool.poll().get();
            }
            if (instance == null) {
                instance = new AudioRxInfo();
            }
            // Reset is applied to reused and new instances alike.
            instance.reset();
            return instance;
        }
    }

    private AudioRxInfo() {
    }

    /**
     * Every field is zeroed except stuckTimeInterval, which goes back to -1. Code reading an
     * instance before native code sets that value therefore sees -1, not 0.
     */
    private void reset() {
        volume = 0;
        gapPacketCount = 0;
        normalPacketCount = 0;
        plcPacketCount = 0;
        outdataPacketCount = 0;
        freezeSessionRate = 0;
        // This value matches the field initializer below, so new and reused instances agree.
        stuckTimeInterval = -1;
        jbFrameListSize = 0;
        jbFrameListEffSize = 0;
        jbPrefetch = 0;
        jbEffLevel = 0;
        jbNormal = 0;
        jbPlc = 0;
        jbCng = 0;
        jbBlank = 0;
        jbFec = 0;
        jbMiss = 0;
        jbBuffering = 0;
        jbBufferEmpty = 0;
        jbBufferDelay = 0;
        jbFrameListEffSize95 = 0;
        jbLoss400 = 0;
        jbPutInPktNum = 0;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (lock) {
            // Keeps at most two spare instances and drops the rest. Each instance must be recycled
            // once and then left alone, because obtain() may hand it to another caller.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * volume and jbPutInPktNum are int, all other counters are long. The native setters pass
     * matching types.
     */
    private int volume;
    private long gapPacketCount;
    private long normalPacketCount;
    private long plcPacketCount;
    private long outdataPacketCount;
    private long freezeSessionRate;
    /**
     * The initializer is overwritten by reset() in obtain() anyway. It still documents the -1
     * starting value.
     */
    private long stuckTimeInterval = -1;
    private long jbFrameListSize;
    private long jbFrameListEffSize;
    /**
     * jbFrameListEffSize95 and jbLoss400 have setters and getters written in crossed order below,
     * but each pair touches only its own field.
     */
    private long jbFrameListEffSize95;
    private long jbLoss400;
    private long jbPrefetch;
    private long jbEffLevel;
    private long jbNormal;
    private long jbPlc;
    private long jbCng;
    private long jbBlank;
    private long jbFec;
    private long jbMiss;
    private long jbBuffering;
    private long jbBufferEmpty;
    private long jbBufferDelay;
    /**
     * Stored as int, unlike the other jitter-buffer counters. Its setter and getter use int as
     * well.
     */
    private int jbPutInPktNum;

    public long getGapPacketCount() {
        return gapPacketCount;
    }

    @CalledByNative
    @Keep
    public void setGapPacketCount(long gapPacketCount) {
        this.gapPacketCount = gapPacketCount;
    }

    public long getNormalPacketCount() {
        return normalPacketCount;
    }

    @CalledByNative
    @Keep
    public void setNormalPacketCount(long normalPacketCount) {
        this.normalPacketCount = normalPacketCount;
    }

    public long getPlcPacketCount() {
        return plcPacketCount;
    }

    @CalledByNative
    @Keep
    public void setPlcPacketCount(long plcPacketCount) {
        this.plcPacketCount = plcPacketCount;
    }

    public long getOutdataPacketCount() {
        return outdataPacketCount;
    }

    @CalledByNative
    @Keep
    public void setOutdataPacketCount(long outdataPacketCount) {
        this.outdataPacketCount = outdataPacketCount;
    }

    public long getFreezeSessionRate() {
        return freezeSessionRate;
    }

    @CalledByNative
    @Keep
    public void setFreezeSessionRate(long freezeSessionRate) {
        this.freezeSessionRate = freezeSessionRate;
    }

    public long getStuckTimeInterval() {
        return stuckTimeInterval;
    }

    @CalledByNative
    @Keep
    public void setStuckTimeInterval(long stuckTimeInterval) {
        this.stuckTimeInterval = stuckTimeInterval;
    }

    public long getJbFrameListEffSize95() {
        return jbFrameListEffSize95;
    }

    @CalledByNative
    @Keep
    public void setJbLoss400(long jbLoss400) {
        this.jbLoss400 = jbLoss400;
    }

    public long getJbLoss400() {
        return jbLoss400;
    }

    @CalledByNative
    @Keep
    public void setJbFrameListEffSize95(long jbFrameListEffSize95) {
        this.jbFrameListEffSize95 = jbFrameListEffSize95;
    }

    public long getJbFrameListSize() {
        return jbFrameListSize;
    }

    @CalledByNative
    @Keep
    public void setJbFrameListSize(long jbFrameListSize) {
        this.jbFrameListSize = jbFrameListSize;
    }

    public long getJbFrameListEffSize() {
        return jbFrameListEffSize;
    }

    @CalledByNative
    @Keep
    public void setJbFrameListEffSize(long jbFrameListEffSize) {
        this.jbFrameListEffSize = jbFrameListEffSize;
    }

    @CalledByNative
    @Keep
    public void setJbPrefetch(long jbPrefetch) {
        this.jbPrefetch = jbPrefetch;
    }

    public long getJbEffLevel() {
        return jbEffLevel;
    }

    @CalledByNative
    @Keep
    public void setJbEffLevel(long jbEffLevel) {
        this.jbEffLevel = jbEffLevel;
    }

    public long getJbNormal() {
        return jbNormal;
    }

    @CalledByNative
    @Keep
    public void setJbNormal(long jbNormal) {
        this.jbNormal = jbNormal;
    }

    public long getJbPlc() {
        return jbPlc;
    }

    @CalledByNative
    @Keep
    public void setJbPlc(long jbPlc) {
        this.jbPlc = jbPlc;
    }

    public long getJbCng() {
        return jbCng;
    }

    @CalledByNative
    @Keep
    public void setJbCng(long jbCng) {
        this.jbCng = jbCng;
    }

    public long getJbBlank() {
        return jbBlank;
    }

    @CalledByNative
    @Keep
    public void setJbBlank(long jbBlank) {
        this.jbBlank = jbBlank;
    }

    public long getJbFec() {
        return jbFec;
    }

    @CalledByNative
    @Keep
    public void setJbFec(long jbFec) {
        this.jbFec = jbFec;
    }

    public long getJbMiss() {
        return jbMiss;
    }

    @CalledByNative
    @Keep
    public void setJbMiss(long jbMiss) {
        this.jbMiss = jbMiss;
    }

    @CalledByNative
    @Keep
    public void setJbBuffering(long jbBuffering) {
        this.jbBuffering = jbBuffering;
    }

    @CalledByNative
    @Keep
    public void setJbBufferEmpty(long jbBufferEmpty) {
        this.jbBufferEmpty = jbBufferEmpty;
    }

    public long getJbBufferDelay() {
        return jbBufferDelay;
    }


    @CalledByNative
    @Keep
    public void setJbBufferDelay(long jbBufferDelay) {
        this.jbBufferDelay = jbBufferDelay;
    }

    /**
     * Volume has no getter, so it can be set by native code but is not read back anywhere in this
     * class.
     */
    @CalledByNative
    @Keep
    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getJbPutInPktNum() {
        return jbPutInPktNum;
    }

    @CalledByNative
    @Keep
    public void setJbPutInPktNum(int jbPutInPktNum) {
        this.jbPutInPktNum = jbPutInPktNum;
    }
}
