package com.netease.yunxin.base.memory;

import java.util.LinkedList;
import java.util.List;

/**
 * Pools arrays of one fixed length in FIFO order. It never allocates, so acquire returns null when
 * the pool is empty.
 */
public class ByteArrayWithFixedSizePool implements Pools.PoolWithCondition<byte[], Integer> {
  /** The buffer pool, in order of release */
  private List<byte[]> mBuffersBySize = new LinkedList<>();
  private int mSizeOfItem;
  private int mLimitOfBuffer;

  public ByteArrayWithFixedSizePool(int limit, int sizeOfItem) {
    mSizeOfItem = sizeOfItem;
    mLimitOfBuffer = limit;
  }

  /**
   * @param requiredSize in bytes
   * @return a pooled byte array of exactly the item size, or null if the size differs or none is available
   */
  @Override
  synchronized public byte[] acquire(Integer requiredSize) {

    // Comparing Integer with int unboxes, so this is a numeric test; a null size throws
    // NullPointerException.
    if (requiredSize != mSizeOfItem) {
      return null;
    }

    if (mBuffersBySize.size() > 0 && mSizeOfItem == requiredSize) {
      byte[] item = mBuffersBySize.remove(0);
      if (item.length == requiredSize) return item;
    }
    return newInstance(requiredSize);
  }

  /**
   * Returns a buffer to the pool, rejecting it if the pool is full, the size differs or it is already pooled.
   *
   * @param buf the buf
   */
  @Override
  synchronized public boolean release(byte[] buf) {
    // A full pool rejects the array; a limit of zero pools nothing.
    if (buf == null
        || mBuffersBySize.size() == mLimitOfBuffer
        || buf.length != mSizeOfItem
        || isInPool(buf)) {
      return false;
    }
    mBuffersBySize.add(buf);
    return true;
  }

  /** Check whether the given bytes in parameters belong to pool */
  private boolean isInPool(byte[] bytes) {
    // All pooled arrays share one length, so this works as an identity scan.
    for (byte[] buffer : mBuffersBySize) {
      if (buffer == null) continue;
      if (bytes.length < buffer.length) {
        break;
      }
      if (bytes == buffer) {
        return true;
      }
    }
    return false;
  }

  @Override
  synchronized public void clear() {
    mBuffersBySize.clear();
  }

  /**
   * Does not allocate; always returns null
   */
  @Override
  public byte[] newInstance(Integer requiredSize) {
    return null;
  }

  synchronized public void reset(int limit, int sizeOfItem) {
    // Clearing first ensures no array of the old size stays pooled.
    mBuffersBySize.clear();
    mLimitOfBuffer = limit;
    mSizeOfItem = sizeOfItem;
  }
}
