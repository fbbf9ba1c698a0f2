package com.netease.nrtc.video;

import com.netease.yunxin.base.annotation.CalledByNative;

import java.nio.ByteBuffer;

/**
 * Receives each encoded frame from the native encoder, on the thread that asked for the encode.
 */
public interface FrameEncodedCallback {
    /**
     * @param frameType 1 for a key frame
     */
    @CalledByNative
    int onEncoded(ByteBuffer buffer, int dataLen, int width, int height, byte frameType, byte layer,
                  long timestamp, int rotation, int encodeCostTimeMs);
}
