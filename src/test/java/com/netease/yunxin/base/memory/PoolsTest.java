/*
 * Tests the reuse rules of three pools. ByteArrayPool picks the best fit, refuses duplicates and
 * oversize arrays, and drops its oldest entries when over its byte limit.
 * ByteArrayWithFixedSizePool accepts only one array length. SimplePool is last-in first-out and
 * creates a new instance when empty.
 */
package com.netease.yunxin.base.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PoolsTest {
    @Test
    public void byteArrayPoolHandsOutTheBestFitAgain() {
        // 4096 is the largest total the pool keeps, and any single array larger than that is
        // refused.
        ByteArrayPool pool = new ByteArrayPool(4096);
        byte[] small = new byte[512];
        byte[] big = new byte[1024];
        assertTrue(pool.release(big));
        assertTrue(pool.release(small));
        assertFalse(pool.release(small));
        // 600 does not fit the 512-byte array, so the smallest array that holds it, 1024, is
        // handed out.
        assertSame(big, pool.acquire(600));
        assertSame(small, pool.acquire(100));
        // With the pool now empty, a new array of exactly 100 bytes is allocated.
        assertEquals(100, pool.acquire(100).length);
        // An 8192-byte array is more than the whole 4096 limit, so it is not kept.
        assertFalse(pool.release(new byte[8192]));
    }

    @Test
    public void byteArrayPoolEvictsTheOldestPastItsLimit() {
        ByteArrayPool pool = new ByteArrayPool(1500);
        byte[] first = new byte[1000];
        byte[] second = new byte[1000];
        pool.release(first);
        // Two 1000-byte arrays make 2000 bytes, more than 1500, so the older one is dropped.
        pool.release(second);
        // The newer array is still pooled, and the next request must allocate because the first
        // array is gone.
        assertSame(second, pool.acquire(1000));
        assertNotSame(first, pool.acquire(1000));
    }

    @Test
    public void fixedSizePoolTakesOnlyItsSize() {
        // Only 16-byte arrays are accepted, and the test shows room for just one.
        ByteArrayWithFixedSizePool pool = new ByteArrayWithFixedSizePool(1, 16);
        byte[] buf = new byte[16];
        assertFalse(pool.release(new byte[15]));
        assertTrue(pool.release(buf));
        // A second array of the right size is refused because the pool is full.
        assertFalse(pool.release(new byte[16]));
        assertNull(pool.acquire(32));
        assertSame(buf, pool.acquire(16));
        // An empty pool returns null instead of allocating, unlike ByteArrayPool.
        assertNull(pool.acquire(16));
    }

    @Test
    public void simplePoolIsLastInFirstOut() {
        SimplePool<Object> pool = new SimplePool<Object>(2) {
            @Override
            public Object newInstance() {
                return new Object();
            }
        };
        Object a = new Object();
        Object b = new Object();
        assertTrue(pool.release(a));
        assertFalse(pool.release(a));
        assertTrue(pool.release(b));
        assertFalse(pool.release(new Object()));
        // The last object released is the first handed out.
        assertSame(b, pool.acquire());
        assertSame(a, pool.acquire());
        // Once the pool is empty, acquire falls back to newInstance.
        assertTrue(pool.acquire() != null);
    }
}
