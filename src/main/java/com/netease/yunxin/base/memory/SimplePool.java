package com.netease.yunxin.base.memory;

import java.util.Arrays;

/**
 * Simple (non-synchronized) pool of objects.
 *
 * @param <T> The pooled type.
 */
public abstract class SimplePool<T> implements Pools.Pool<T> {
    private final Object[] mPool;

    private int mPoolSize;

    /**
     * Creates a new instance.
     *
     * @param maxPoolSize The max pool size.
     *
     * @throws IllegalArgumentException If the max pool size is not greater than zero.
     */
    public SimplePool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        mPool = new Object[maxPoolSize];
    }

    @Override
    public T acquire() {
        if (mPoolSize > 0) {
            final int lastPooledIndex = mPoolSize - 1;
            // Last in, first out. The cast holds because only release stores into mPool.
            T instance = (T) mPool[lastPooledIndex];
            // Clearing the slot stops the pool keeping a handed-out object reachable.
            mPool[lastPooledIndex] = null;
            mPoolSize--;
            return instance;
        }
        return newInstance();
    }

    @Override
    public boolean release(T instance) {
        // Identity check. Pooling one object twice would hand it to two callers.
        if (isInPool(instance)) {
            return false;
        }
        if (mPoolSize < mPool.length) {
            mPool[mPoolSize] = instance;
            mPoolSize++;
            return true;
        }
        // A full pool drops the instance and leaves it to the caller.
        return false;
    }

    @Override
    public void clear() {
        mPoolSize =0;
        Arrays.fill(mPool,null);
    }

    private boolean isInPool(T instance) {
        for (int i = 0; i < mPoolSize; i++) {
            if (mPool[i] == instance) {
                return true;
            }
        }
        return false;
    }
}
