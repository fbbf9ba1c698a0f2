/*
 * Keeps one VideoReceiver per remote id and routes control calls, incoming frames, render binding
 * and stat queries to it. A read-write lock guards the map: adding, removing, clearing and setting
 * the EGL context take the write lock, and all other calls take the read lock. Lookups can
 * therefore run together but never during a structural change. Every receiver shares one frame
 * cache sized from the memory class, and two stored defaults are applied to receivers added later.
 * Calls for an unknown id are ignored or answer false or null, except bindRender, which throws.
 */
package com.netease.nrtc.video;

import android.app.ActivityManager;
import android.content.Context;
import android.util.LongSparseArray;

import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.video.channel.VideoReceiver;
import com.netease.nrtc.video.encoder.CaptureEventListener;
import com.netease.nrtc.video.encoder.ReceiveStats;
import com.netease.nrtc.video.frame.FrameOutputQueue;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VideoReceiverManager {
    private Context context;
    /**
     * Shared by every receiver and emptied only by clearReceivers; built with capacity 60 and a
     * byte limit of a quarter of the memory class in megabytes.
     */
    private FrameOutputQueue<VideoFrame2> frameCache;
    private LongSparseArray<VideoReceiver> receivers;
    private CaptureEventListener config;

    private EglBase.Context eglContext;
    /**
     * Read lock for lookups, including calls that change a receiver's own state; write lock only
     * when the map or eglContext changes.
     */
    private ReentrantReadWriteLock lock;

    /**
     * Last value given to setDefaultBitrate, passed through setDeviceOrientation to receivers
     * created later; starts at 0.
     */
    private AtomicInteger defaultBitrate;
    /**
     * Last value given to setDefaultEnabled, passed through setAutoRotate to receivers created
     * later; starts true.
     */
    private AtomicBoolean defaultEnabled;

    public VideoReceiverManager(Context context, CaptureEventListener config) {
        receivers = new LongSparseArray<>();
        defaultBitrate = new AtomicInteger(0);
        defaultEnabled = new AtomicBoolean(true);
        lock = new ReentrantReadWriteLock();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();
        // Integer math: for example, memory class 256 gives 256 / 4 = 64, then 64 * 1024 * 1024 =
        // 67108864 bytes.
        frameCache = new FrameOutputQueue<>(VideoFrame2.class,
                60, memoryClass / 4 * 1024 * 1024);
        this.config = config;
        this.context = context;
    }

    /**
     * A duplicate id only logs an error; the existing receiver and its settings stay.
     */
    public void addReceiver(long remoteId, int streamMode) {
        try {
            lock.writeLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            if (receiver == null) {
                // Gets the EGL context set at this moment; a later setEglContext does not reach
                // receivers already created.
                receiver = VideoReceiver.create(context, eglContext, frameCache, config,
                        remoteId, streamMode);
                receivers.put(remoteId, receiver);

                // apply the last bitrate and enabled settings
                receiver.setDeviceOrientation(defaultBitrate.get());
                receiver.setAutoRotate(defaultEnabled.get());
            } else {
                Trace.e("ReceiverManager", "receiver already exist: " + remoteId);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Disposes before removal; an unknown id is a no-op.
     */
    public void removeReceiver(long remoteId) {
        try {
            lock.writeLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            if (receiver != null) {
                receiver.dispose();
            }

            receivers.delete(remoteId);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Disposes each receiver, then empties both the map and the shared frame cache.
     */
    public void clearReceivers() {
        try {
            lock.writeLock().lock();
            for (int i = 0; i < receivers.size(); i++) {
                VideoReceiver receiver = receivers.valueAt(i);
                if (receiver != null) {
                    receiver.dispose();
                }
            }
            receivers.clear();
            frameCache.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The read lock is enough because only the receiver's state changes, not the map; an unknown
     * id is ignored, as in the other per-id setters.
     */
    public void startReceiving(long remoteId) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            if (receiver != null) {
                receiver.enableReceiving(true);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void setMaxDelay(long remoteId, int maxDelay) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            if (receiver != null) {
                // maxDelay is handed to setProtocolVersion on the receiver.
                receiver.setProtocolVersion(maxDelay);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void stopReceiving(long remoteId) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            if (receiver != null) {
                receiver.enableReceiving(false);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void startDecoding(long remoteId) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            if (receiver != null) {
                receiver.enableRendering(true);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void stopDecoding(long remoteId) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            if (receiver != null) {
                receiver.enableRendering(false);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void setStreamMode(long remoteId, int type) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            if (receiver != null) {
                // type is handed to setVideoType on the receiver.
                receiver.setVideoType(type);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Updates existing receivers first, then stores the value. The read lock excludes addReceiver,
     * so a concurrently added receiver either gets the new value at creation or is updated by this
     * loop.
     */
    public void setDefaultBitrate(int maxBitrate) {
        try {
            lock.readLock().lock();
            for (int i = 0; i < receivers.size(); i++) {
                VideoReceiver receiver = receivers.valueAt(i);
                if (receiver != null) {
                    receiver.setDeviceOrientation(maxBitrate);
                }
            }
            defaultBitrate.set(maxBitrate);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Same ordering as setDefaultBitrate, applied through setAutoRotate.
     */
    public void setDefaultEnabled(boolean enabled) {
        try {
            lock.readLock().lock();
            for (int i = 0; i < receivers.size(); i++) {
                VideoReceiver receiver = receivers.valueAt(i);
                if (receiver != null) {
                    receiver.setAutoRotate(enabled);
                }
            }
            defaultEnabled.set(enabled);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void setBufferSize(long remoteId, int bufferN) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            if (receiver != null) {
                // bufferN is handed to setVideoCodecType on the receiver.
                receiver.setVideoCodecType(bufferN);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Data for an id without a receiver is dropped.
     */
    public void feedFrame(long remoteId, int timestamp, byte[] frame, int codecType, boolean lastFragment) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            if (receiver != null) {
                receiver.addIncomingFrame(timestamp, frame, codecType, lastFragment);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isReceiving(long remoteId) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            if (receiver != null && receiver.isReceiving()) {
                return true;
            }

            return false;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Reports the receiver's isHardwareDecoding; false for an unknown id.
     */
    public boolean isDecoding(long remoteId) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            if (receiver != null && receiver.isHardwareDecoding()) {
                return true;
            }

            return false;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Calls refreshVideoCodec on every receiver.
     */
    public void flushAll() {
        try {
            lock.readLock().lock();
            for (int i = 0; i < receivers.size(); i++) {
                VideoReceiver receiver = receivers.valueAt(i);
                if (receiver != null) {
                    receiver.refreshVideoCodec();
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isRendering(long remoteId) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            if (receiver != null && receiver.isRendering()) {
                return true;
            }
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Unlike the other lookups, an unknown id throws a RuntimeException; the finally block still
     * releases the read lock.
     */
    public boolean bindRender(long remoteId, IVideoRender render, boolean attachToWindow, int zOrder) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);

            if (receiver != null) {
                return receiver.setupRenderer(render, attachToWindow, zOrder);
            }

            throw new RuntimeException("can not find user " + remoteId + " video receiver");
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * False when the id is unknown or the receiver's enableAVRecording returns false.
     */
    public boolean bindSender(long remoteId, long senderHandle) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            return receiver != null && receiver.enableAVRecording(senderHandle);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Takes a picture of what the receiver draws; false when the id is unknown or nothing draws.
     */
    public boolean snapshot(long remoteId) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);
            return receiver != null && receiver.snapshot();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns null for an unknown id, so callers must check before use.
     */
    public ReceiveStats getFrameStats(long remoteId) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);

            if (receiver == null) {
                return null;
            } else {
                return receiver.getReceiveStats();
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Always returns true; takes the write lock so no receiver is created while the context
     * changes.
     */
    public boolean setEglContext(EglBase.Context eglContext) {
        try {
            lock.writeLock().lock();
            this.eglContext = eglContext;
        } finally {
            lock.writeLock().unlock();
        }

        return true;
    }

    /**
     * Returns null for an unknown id.
     */
    public DecodeStatInfo getDecodeStats(long remoteId) {
        try {
            lock.readLock().lock();
            VideoReceiver receiver = receivers.get(remoteId);

            if (receiver == null) {
                return null;
            } else {
                return receiver.getDecodeStatInfo();
            }
        } finally {
            lock.readLock().unlock();
        }
    }

}
