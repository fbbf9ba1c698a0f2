/*
 * Carries one block of audio samples between Java and native code: a direct buffer for the sample
 * bytes plus the counts that describe its layout. The accessors are marked as called from native
 * code and kept, so native code can read and set the layout through them. reset zeroes the
 * per-frame counts so the same object can be reused for the next block.
 */
package com.netease.nrtc.sdk.audio;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
public class AudioFrame {
    private ByteBuffer data;
    private int bytesPerSample;
    private int samplesPerChannel;
    private int samplesPerSec;
    private int channels;

    @CalledByNative

    @Keep
    public AudioFrame() {
        // Direct allocation lets native code reach the bytes without a copy; capacity is fixed at
        // 960*2*4*6 = 46080 bytes, and since data is never reassigned it cannot grow.
        data = ByteBuffer.allocateDirect(960 * 2 * 4 * 6);
        // Starts at 2 bytes per sample; reset does not restore this value, so a value set by
        // native code survives reset.
        bytesPerSample = 2;
    }

    @CalledByNative

    @Keep
    public ByteBuffer getData() {
        return data;
    }

    @CalledByNative

    @Keep
    public int getSamplesPerChannel() {
        return this.samplesPerChannel;
    }

    @CalledByNative

    @Keep
    public void setSamplesPerChannel(int samplesPerChannel) {
        this.samplesPerChannel = samplesPerChannel;
    }

    @CalledByNative

    @Keep
    public int getSamplesPerSec() {
        return this.samplesPerSec;
    }

    @CalledByNative

    @Keep
    public void setSamplesPerSec(int samplesPerSec) {
        this.samplesPerSec = samplesPerSec;
    }

    @CalledByNative

    @Keep
    public int getChannels() {
        return this.channels;
    }

    @CalledByNative

    @Keep
    public void setChannels(int channels) {
        this.channels = channels;
    }

    @CalledByNative

    @Keep
    public int getBytesPerSample() {
        return this.bytesPerSample;
    }

    @CalledByNative

    @Keep
    public void setBytesPerSample(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    /**
     * Only the three layout counts go back to zero; the buffer contents, its position and
     * bytesPerSample are left as they are.
     */
    public void reset() {
        this.samplesPerChannel = 0;
        this.samplesPerSec = 0;
        this.channels = 0;
    }
}
