package com.netease.nrtc.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * The AAC track of a local recording: its format, built from the codec config, and the buffer
 * info of the sample being written.
 */
class AudioFormatConfig {
    private final MediaFormat format;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    AudioFormatConfig(ByteBuffer codecConfig, int sampleRate, int channelCount) {
        format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        format.setByteBuffer("csd-0", codecConfig);
    }

    MediaFormat getFormat() {
        return format;
    }

    MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    void updateBufferInfo(int offset, int size, long presentationTimeUs) {
        bufferInfo.set(offset, size, presentationTimeUs, 0);
    }
}
