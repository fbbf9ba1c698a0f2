/*
 * Holds one decoded effect as PCM in a direct buffer. The buffer is sized from the effect's format
 * and duration and is filled chunk by chunk by the preload task.
 */
package com.netease.nrtc.voice.effect;

import java.nio.ByteBuffer;

public class EffectModel {

    private final ByteBuffer data;
    private final int sampleRate;
    private final int channelCount;
    private final long durationUs;

    EffectModel(int sampleRate, int channelCount, long durationUs) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.durationUs = durationUs;
        // Assumes 2 bytes per sample. Example: 48000 Hz, 2 channels and 1,000,000 us give
        // 48000*2*1000000*2/1000000 = 192000 bytes.
        data = ByteBuffer.allocateDirect((int) (sampleRate * channelCount * durationUs * 2 / 1000 / 1000));
    }

    void append(ByteBuffer buffer) {
        // A chunk that does not fit is dropped whole, so put never overflows. Chunks arrive
        // flipped, which is why their limit equals their byte count.
        if (data.remaining() < buffer.limit()) {
            return;
        }
        data.put(buffer);
    }

    public int getDataLength() {
        return data.position();
    }

    public ByteBuffer getData() {
        return data;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public String toString() {
        return "Effect model [ sample rate :" + sampleRate + " , channel = " + channelCount + " , " +
                "durationUs = " + durationUs + ", data len = " + data.position() + " ]";
    }
}
