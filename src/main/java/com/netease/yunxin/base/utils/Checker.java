/*
 * Precondition guards that throw when a check fails. checkNotNull hands its argument back, so it
 * can be used inline, as in this.x = checkNotNull(x). assertTrue throws AssertionError whether or
 * not JVM assertions are enabled.
 */
package com.netease.yunxin.base.utils;

public class Checker {
    /**
     * Throws with no message; use the two-argument form to say which argument was bad.
     */
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }
}
