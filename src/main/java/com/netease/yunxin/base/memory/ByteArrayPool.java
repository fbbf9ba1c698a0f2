package com.netease.yunxin.base.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Both lists hold the same arrays. mBuffersBySize stays sorted by ascending length, and
 * mCurrentSize is the sum of the pooled lengths.
 */
public class ByteArrayPool implements Pools.PoolWithCondition<byte[],Integer> {
    /**
     * The buffer pool, arranged both by last use and by buffer size
     */
    private List<byte[]> mBuffersByLastUse = new LinkedList<byte[]>();
    private List<byte[]> mBuffersBySize = new ArrayList<byte[]>(64);

    private int mCurrentSize = 0;

    private final int mSizeLimit;

    /**
     * Compares buffers by size
     */
    protected static final Comparator<byte[]> BUF_COMPARATOR = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] lhs, byte[] rhs) {
            // Lengths are never negative, so the subtraction cannot overflow.
            return lhs.length - rhs.length;
        }
    };

    public ByteArrayPool(int sizeLimit) {
        mSizeLimit = sizeLimit;
    }

    /**
     *
     * @param requiredSize in bytes
     * @return the first available byte array with equal or larger, this must be put back to the pool
     */
    @Override
    synchronized public byte[] acquire(Integer requiredSize){
        // Ascending order makes this a best fit: with 512 and 1024 pooled, a request for 600 gets
        // 1024. The array returned may be longer than asked.
        for (int i = 0; i < mBuffersBySize.size(); i++) {
            byte[] item = mBuffersBySize.get(i);
            if (item.length >= requiredSize) {
                mCurrentSize -= item.length;
                mBuffersBySize.remove(i);
                // Removing from both lists keeps them in step; arrays match by identity.
                mBuffersByLastUse.remove(item);
                return item;
            }
        }
        return newInstance(requiredSize);
    }

    /**
     * Returns a buffer to the pool, throwing away old buffers if the pool is too
     * large.
     *
     * @param buf the buf
     */
    @Override
    synchronized public boolean release(byte[] buf) {
        // An array over the limit would be evicted at once. A second entry for a pooled array
        // would hand it to two callers.
        if (buf == null || buf.length > mSizeLimit || isInPool(buf)) {
            return false;
        }
        mBuffersByLastUse.add(buf);
        int pos = Collections.binarySearch(mBuffersBySize, buf, BUF_COMPARATOR);
        if (pos < 0) {
            // Converts to the insertion point: with [256, 1024] pooled, 512 searches to -2, giving
            // 1.
            pos = -pos - 1;
        }
        mBuffersBySize.add(pos, buf);
        mCurrentSize += buf.length;
        trim();
        return true;
    }


    /**
     * Check whether the given bytes in parameters belong to pool
     */
    private  boolean isInPool(byte[] bytes) {
        for (byte[] buffer : mBuffersBySize) {
          if(buffer==null) continue;
          // Because the list is sorted, no later array can match once lengths exceed the target's.
          if (bytes.length < buffer.length) {
            break;
          }
          if (bytes == buffer) {
            return true;
          }
        }
        return false;
    }


    /**
     * Trims the pool to keep below the maximum pool size.
     */
    synchronized private void trim() {

        while (mCurrentSize > mSizeLimit) {
            // Evicts the oldest release first. The new buffer fits the limit on its own, so the
            // loop stops before the list empties.
            byte[] buf = mBuffersByLastUse.remove(0);
            // buf is a byte[], so this calls remove(Object), not remove by index.
            mBuffersBySize.remove(buf);
            mCurrentSize -= buf.length;
        }

    }

    @Override
    synchronized public void clear() {
        mCurrentSize=0;
        mBuffersByLastUse.clear();
        mBuffersBySize.clear();
    }

    /**
     * Create a new instance of specified type T
     */
    @Override
    public byte[] newInstance(Integer requiredSize) {
        return new byte[requiredSize];
    }
}
