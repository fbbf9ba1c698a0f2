package com.netease.nrtc.engine.impl;

import java.nio.ByteBuffer;

/**
 * Buffers and reference counts shared with the native side.
 */
public class JniCommon {

    /**
     * A direct buffer, so native code can address it; the garbage collector frees it.
     */
    public static ByteBuffer allocateNativeByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    /**
     * Nothing to free by hand: the buffer came from allocateNativeByteBuffer.
     */
    public static void freeNativeByteBuffer(ByteBuffer buffer) {
    }

    public static native void AddRef(long nativeRefCounted);

    public static native void ReleaseRef(long nativeRefCounted);
}
