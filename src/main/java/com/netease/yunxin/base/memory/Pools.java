/*
 * Pool contracts only: a plain pool, and one whose acquire and newInstance take a condition.
 */
package com.netease.yunxin.base.memory;

public final class Pools {
    public interface Pool<T> {
        T acquire();

        boolean release(T instance);

        void clear();

        T newInstance();
    }

    public interface PoolWithCondition<T, C> {
        T acquire(C condition);

        boolean release(T instance);

        void clear();

        T newInstance(C condition);
    }

    private Pools() {
    }
}
