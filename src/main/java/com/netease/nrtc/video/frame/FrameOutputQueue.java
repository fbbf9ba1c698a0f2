package com.netease.nrtc.video.frame;

import com.netease.nrtc.video.VideoFrame2;
import com.netease.yunxin.base.memory.ByteArrayPool;

import java.util.ArrayDeque;
import java.util.List;

/**
 * A pool of frames for the receive path: up to maxCount frame objects, and their data arrays up to
 * maxBytes in all. acquire always succeeds, allocating when the pool has nothing that fits.
 */
public class FrameOutputQueue<T extends VideoFrame2> {
    private final Class<T> type;
    private final int maxCount;
    private final ArrayDeque<T> frames = new ArrayDeque<>();
    private final ByteArrayPool dataPool;

    public FrameOutputQueue(Class<T> type, int maxCount, int maxBytes) {
        this.type = type;
        this.maxCount = maxCount;
        this.dataPool = new ByteArrayPool(maxBytes);
    }

    /**
     * A frame whose data holds at least minDataLen bytes.
     */
    public T acquire(int minDataLen) {
        T frame;
        synchronized (frames) {
            frame = frames.poll();
        }
        if (frame == null) {
            try {
                frame = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("can not create " + type.getName(), e);
            }
        }
        frame.data = dataPool.acquire(minDataLen);
        return frame;
    }

    public void release(T frame) {
        if (frame == null) {
            return;
        }
        dataPool.release(frame.data);
        frame.data = null;
        synchronized (frames) {
            if (frames.size() < maxCount) {
                frames.add(frame);
            }
        }
    }

    public void recycleAll(List<T> list) {
        for (T frame : list) {
            release(frame);
        }
    }

    public void clear() {
        synchronized (frames) {
            frames.clear();
        }
        dataPool.clear();
    }
}
