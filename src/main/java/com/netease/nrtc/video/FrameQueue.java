/*
 * Bounded ring of up to ten frames, guarded by a ReentrantLock, with a key-frame gate: once drain
 * has emptied it, offer refuses non-key frames until a key frame arrives. offer and poll move one
 * frame in or out under the lock. enqueue and dequeue assume the caller holds the lock and has
 * checked capacity or emptiness.
 */
package com.netease.nrtc.video;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class FrameQueue {
    private final VideoFrame2[] items = new VideoFrame2[10];
    private final ReentrantLock lock = new ReentrantLock();
    private int head = 0;
    private int tail = 0;
    private int size = 0;

    /**
     * Set by drain and cleared by the next accepted offer, which must then carry a key frame. It
     * starts false, so frames of any kind are accepted at first.
     */
    private boolean needKeyFrame;

    private void enqueue(VideoFrame2 e) {
        items[tail] = e;
        if (++tail == items.length) {
            tail = 0;
        }
        size++;
    }

    private VideoFrame2 dequeue() {
        VideoFrame2 x = items[head];
        // Clearing the slot drops the queue's reference to the frame once it is handed out.
        items[head] = null;
        if (++head == items.length) {
            head = 0;
        }
        size--;
        return x;
    }

    /**
     * Inserts the specified element at the tail of this queue
     *
     * @return <tt>0</tt> if insert success,
     * <tt>-1</tt> if the frame is null or the queue is full,
     * <tt>-2</tt> if the queue is waiting for key frame
     */
    public int offer(VideoFrame2 frame) {
        if (frame == null) {
            return -1;
        }
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // The full check runs before the key-frame check, so a full queue reports -1 even
            // while it waits for a key frame.
            if (size == items.length) {
                return -1;
            }
            if (needKeyFrame && !frame.keyFrame) {
                return -2;
            }
            needKeyFrame = false;
            enqueue(frame);
            return 0;
        } finally {
            lock.unlock();
        }
    }

    public VideoFrame2 poll() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return (size == 0) ? null : dequeue();
        } finally {
            lock.unlock();
        }
    }

    public List<VideoFrame2> drain() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            List<VideoFrame2> frames = new ArrayList<>(size);
            if (size > 0) {
                VideoFrame2[] items = this.items;
                final int end = this.tail;
                int i = this.head;
                // A do-while is needed because a full ring has head equal to tail; the size check
                // above excludes the empty case, where the same equality means there is nothing to
                // copy.
                do {
                    frames.add(items[i]);
                    items[i] = null;
                    if (++i == items.length) {
                        i = 0;
                    }
                } while (i != end);
                // head moves to tail, so the indices agree with a size of 0.
                this.head = end;
                this.size = 0;
            }
            // Set even when nothing was drained.
            needKeyFrame = true;
            return frames;
        } finally {
            lock.unlock();
        }
    }
}
