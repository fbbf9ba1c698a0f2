/*
 * Records the audio processing configuration reported by native code: echo-cancellation delay,
 * nonlinear level, type and compression, jitter type, noise-suppression type and level, and
 * gain-control type. Native code fills a pooled instance obtained with obtain() through the
 * annotated setters and returns it with recycle(). A static soft-reference pool keeps at most two
 * spare instances.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class AudioConfigStats {
    private static Queue<SoftReference<AudioConfigStats>> pool = new ArrayDeque<>(2);
    private static final Object lock = new Object();

    @CalledByNative
    @Keep
    public static AudioConfigStats obtain() {
        // Pool reads and writes are guarded by the shared static lock.
        synchronized (lock) {
            AudioConfigStats instance = null;
            if (pool.size() > 0) {
                // A cleared soft reference gives null, which leads to a new instance below.
                instance = pool.poll().get();
            }
            if (instance == null) {
                instance = new AudioConfigStats();
            }
            // Every instance handed out starts from reset values.
            instance.reset();
            return instance;
        }
    }

    /**
     * Zeroes all eight settings, including the float nonlinear level, which becomes 0.0.
     */
    private void reset() {
        apmAecDelay = 0;
        apmAecNonlinear = 0;
        apmAecType = 0;
        jitterType = 0;
        apmAecCompressLevel = 0;
        apmNsType = 0;
        apmNsLevel = 0;
        apmAgcType = 0;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (lock) {
            // At most two spare instances are kept. An instance must be recycled only once and not
            // used after recycling.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    private int apmAecDelay;
    /**
     * The only float field. Its setter takes a float from native code, and toString prints it in
     * Java float notation.
     */
    private float apmAecNonlinear;
    private int apmAecType;
    private int jitterType;
    private int apmAecCompressLevel;
    private int apmNsType;
    private int apmNsLevel;
    private int apmAgcType;

    private AudioConfigStats() {
    }

    public int getApmAecDelay() {
        return apmAecDelay;
    }

    @CalledByNative
    @Keep
    public void setApmAecDelay(int apmAecDelay) {
        this.apmAecDelay = apmAecDelay;
    }

    public float getApmAecNonlinear() {
        return apmAecNonlinear;
    }

    @CalledByNative
    @Keep
    public void setApmAecNonlinear(float apmAecNonlinear) {
        this.apmAecNonlinear = apmAecNonlinear;
    }

    public int getApmAecType() {
        return apmAecType;
    }

    @CalledByNative
    @Keep
    public void setApmAecType(int apmAecType) {
        this.apmAecType = apmAecType;
    }

    /**
     * jitterType, like apmAgcType, has a setter but no getter, so toString is the only place its
     * value shows up.
     */
    @CalledByNative
    @Keep
    public void setJitterType(int jitterType) {
        this.jitterType = jitterType;
    }

    public int getApmAecCompressLevel() {
        return apmAecCompressLevel;
    }

    @CalledByNative
    @Keep
    public void setApmAecCompressLevel(int apmAecCompressLevel) {
        this.apmAecCompressLevel = apmAecCompressLevel;
    }

    public int getApmNsType() {
        return apmNsType;
    }

    @CalledByNative
    @Keep
    public void setApmNsType(int apmNsType) {
        this.apmNsType = apmNsType;
    }

    public int getApmNsLevel() {
        return apmNsLevel;
    }

    @CalledByNative
    @Keep
    public void setApmNsLevel(int apmNsLevel) {
        this.apmNsLevel = apmNsLevel;
    }

    @CalledByNative
    @Keep
    public void setApmAgcType(int apmAgcType) {
        this.apmAgcType = apmAgcType;
    }

    @Override
    public String toString() {
        // Prints all eight settings in declaration order.
        return "AudioConfigStats{" +
                "apmAecDelay=" + apmAecDelay +
                ", apmAecNonlinear=" + apmAecNonlinear +
                ", apmAecType=" + apmAecType +
                ", jitterType=" + jitterType +
                ", apmAecCompressLevel=" + apmAecCompressLevel +
                ", apmNsType=" + apmNsType +
                ", apmNsLevel=" + apmNsLevel +
                ", apmAgcType=" + apmAgcType + "}";
    }
}
