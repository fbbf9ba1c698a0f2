/*
 * Holds video-decoding figures: count, cost, usage and delay. Native code sets usage and delay,
 * and Java code sets count and cost through plain setters. Instances come from obtain() and return
 * through recycle(). A pool of at most two soft references is guarded by the class monitor rather
 * than a separate lock object.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public class DecodeStatInfo {
    private static final Queue<SoftReference<DecodeStatInfo>> pool = new ArrayDeque<>(2);

    @CalledByNative
    @Keep
    public static DecodeStatInfo obtain() {
        synchronized (DecodeStatInfo.class) {
            // poll() returns null on an empty queue, which the next line handles along with a
            // cleared soft reference.
            SoftReference<DecodeStatInfo> softReference = pool.poll();
            DecodeStatInfo statInfo = softReference == null ? null : softReference.get();
            if (statInfo == null) {
                statInfo = new DecodeStatInfo();
            }
            statInfo.reset();
            return statInfo;
        }
    }

    private DecodeStatInfo() {
    }

    /**
     * decodeDelay can be set but has no getter.
     */
    private int decodeCount;
    private int decodeCost;
    private int decodeUsage;
    private int decodeDelay;

    public int getDecodeCount() {
        return decodeCount;
    }

    public void setDecodeCount(int decodeCount) {
        this.decodeCount = decodeCount;
    }

    public void setDecodeCost(int decodeCost) {
        this.decodeCost = decodeCost;
    }

    public int getDecodeCost() {
        return decodeCost;
    }

    public int getDecodeUsage() {
        return decodeUsage;
    }

    @CalledByNative
    @Keep
    public void setDecodeUsage(int decodeUsage) {
        this.decodeUsage = decodeUsage;
    }

    @CalledByNative
    @Keep
    public void setDecodeDelay(int decodeDelay) {
        this.decodeDelay = decodeDelay;
    }


    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (DecodeStatInfo.class) {
            // Spare instances are capped at two. Recycle each instance once and stop using it
            // afterwards.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * Zeroes all four fields, so every obtained instance starts clean.
     */
    private void reset() {
        decodeCount = 0;
        decodeCost = 0;
        decodeDelay = 0;
        decodeUsage = 0;
    }
}
