/*
 * Null-tolerant array checks: a null array counts as empty and contains no value, so callers need
 * no null test of their own.
 */
package com.netease.yunxin.base.utils;

public class ArrayUtils {
    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean contains(int[] array, int value) {
        if (array == null) {
            return false;
        }
        for (int v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
