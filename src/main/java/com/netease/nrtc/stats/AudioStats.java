/*
 * Holds one snapshot of local audio device statistics: capture and playback intervals and the
 * maximum sent, captured and playout energies. Native code fills it through the annotated setters
 * and Java code reads it back through the getters. Instances are recycled through a static pool of
 * at most two soft references, guarded by one lock. obtain() always returns a zeroed instance.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class AudioStats {
    private static Queue<SoftReference<AudioStats>> pool = new ArrayDeque<>(2);
    private static final Object lock = new Object();

    @CalledByNative
    @Keep
    public static AudioStats obtain() {
        // The lock is shared with recycle(), so polling and adding to the pool never overlap.
        synchronized (lock) {
            AudioStats instance = null;
            if (pool.size() > 0) {
                // A cleared soft reference gives null, and then a new instance is made.
                instance = pool.poll().get();
            }
            if (instance == null) {
                instance = new AudioStats();
            }
            instance.reset();
            return instance;
        }
    }

    /**
     * Zeroes all five fields, so an instance from obtain() never carries an earlier snapshot.
     */
    private void reset() {
        captureInterval = 0;
        playbackInterval = 0;
        maxSentEnergy = 0;
        maxCapturedEnergy = 0;
        maxPlayoutEnergy = 0;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (lock) {
            // Only two spare instances are kept. An instance must be recycled once and not used
            // afterwards.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    private int captureInterval;
    private int playbackInterval;
    private int maxSentEnergy;
    private int maxCapturedEnergy;
    private int maxPlayoutEnergy;

    private AudioStats() {
    }

    public int getCaptureInterval() {
        return captureInterval;
    }

    @CalledByNative
    @Keep
    public void setCaptureInterval(int captureInterval) {
        this.captureInterval = captureInterval;
    }

    public int getPlaybackInterval() {
        return playbackInterval;
    }

    @CalledByNative
    @Keep
    public void setPlaybackInterval(int playbackInterval) {
        this.playbackInterval = playbackInterval;
    }

    public int getMaxSentEnergy() {
        return maxSentEnergy;
    }

    @CalledByNative
    @Keep
    public void setMaxSentEnergy(int maxSentEnergy) {
        this.maxSentEnergy = maxSentEnergy;
    }

    public int getMaxCapturedEnergy() {
        return maxCapturedEnergy;
    }

    @CalledByNative
    @Keep
    public void setMaxCapturedEnergy(int maxCapturedEnergy) {
        this.maxCapturedEnergy = maxCapturedEnergy;
    }

    public int getMaxPlayoutEnergy() {
        return maxPlayoutEnergy;
    }

    @CalledByNative
    @Keep
    public void setMaxPlayoutEnergy(int maxPlayoutEnergy) {
        this.maxPlayoutEnergy = maxPlayoutEnergy;
    }

    @Override
    public String toString() {
        // Prints all five values in declaration order.
        return "AudioStats{" +
                "captureInterval=" + captureInterval +
                ", playbackInterval=" + playbackInterval +
                ", maxSentEnergy=" + maxSentEnergy +
                ", maxCapturedEnergy=" + maxCapturedEnergy +
                ", maxPlayoutEnergy=" + maxPlayoutEnergy + "}";
    }
}
