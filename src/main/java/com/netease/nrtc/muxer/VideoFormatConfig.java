/*
 * Holds the MediaFormat for an H.264 track, with sps as csd-0 and pps as csd-1, plus one
 * BufferInfo that is refilled before each sample write.
 */
package com.netease.nrtc.muxer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class VideoFormatConfig {
    private MediaFormat format;
    private MediaCodec.BufferInfo bufferInfo;

    public VideoFormatConfig(int w, int h, ByteBuffer sps, ByteBuffer pps){
        bufferInfo = new MediaCodec.BufferInfo();
        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setByteBuffer("csd-0", sps);
        format.setByteBuffer("csd-1", pps);
        // Fixed upper bound, in bytes, on the size of a single input sample.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2073600);
    }

    public MediaFormat getFormat() {
        return format;
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    public void updateBufferInfo(int offset, int size, long timeStampUs, boolean syncFrame){
        int flag = 0;
        // Keyframes get BUFFER_FLAG_SYNC_FRAME and other frames get no flags, so syncFrame false
        // gives a flag of 0.
        if(syncFrame){
            flag |= MediaCodec.BUFFER_FLAG_SYNC_FRAME;
        }
        bufferInfo.set(offset, size, timeStampUs, flag);
    }
}
