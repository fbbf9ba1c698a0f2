/*
 * Carries turn and proxy IP strings and reuses instances through a small pool. obtain takes a
 * pooled instance when one survives, or allocates a new one, and then resets both strings to
 * empty; recycle returns an instance to the pool. Both methods synchronize on sPoolLock.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public class SessionInfo {

    /**
     * Holds at most two entries; SoftReference lets the garbage collector clear pooled instances
     * under memory pressure.
     */
    private static Queue<SoftReference<SessionInfo>> sPool = new ArrayDeque<>(2);
    private static final Object sPoolLock = new Object();

    @CalledByNative
    @Keep
    public static SessionInfo obtain() {
        synchronized (sPoolLock) {
            SessionInfo info = null;
            if (sPool.size() > 0) {
                // A polled reference may already be cleared and return null, which falls through
                // to the allocation below.
                info = sPool.poll().get();
            }
            if (info == null) {
                info = new SessionInfo();
            }
            // Resetting here rather than in recycle means a pooled instance keeps its strings
            // until the next obtain hands it out.
            info.reset();
            return info;
        }
    }

    private String turnIp;
    private String proxyIp;

    private SessionInfo() {
    }

    private void reset() {
        this.turnIp = "";
        this.proxyIp = "";
    }

    @CalledByNative
    @Keep
    public void recycle() {
        // After recycle, the next obtain may hand this same instance to another caller and reset
        // its strings.
        SessionInfo info = this;
        synchronized (sPoolLock) {
            // When two entries are already pooled, this instance is not added and is left to the
            // garbage collector.
            if (sPool.size() < 2) {
                sPool.add(new SoftReference<>(info));
            }
        }
    }

    public String getTurnIp() {
        return turnIp;
    }

    public String getProxyIp() {
        return proxyIp;
    }

    @CalledByNative
    @Keep
    public void setTurnIp(String turnIp) {
        this.turnIp = turnIp;
    }

    @CalledByNative
    @Keep
    public void setProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
    }
}
