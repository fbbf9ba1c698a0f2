/*
 * Wraps an AudioFrame together with a timestamp and a "normal" flag, and pools instances so native
 * code can reuse them. obtain polls a static queue of soft references. It falls back to a new
 * instance when the queue is empty or the referent has been collected, and resets the inner frame
 * before returning it. recycle offers the instance back to the queue. Sample, rate and channel
 * accessors forward to the wrapped AudioFrame, while timestamp and the flag are held here.
 */
package com.netease.nrtc.voice.frame;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

@Keep
public class WrappedNativeAudioFrame {

    /**
     * Object pool
     */
    private static ArrayBlockingQueue<SoftReference<WrappedNativeAudioFrame>> framePool = new ArrayBlockingQueue<>(10);

    @CalledByNative
    @Keep
    public static WrappedNativeAudioFrame obtain() {
        // poll returns null at once when the queue is empty instead of blocking.
        SoftReference<WrappedNativeAudioFrame> soft = framePool.poll();
        WrappedNativeAudioFrame wrappedNativeAudioFrame = null;
        if (soft != null) {
            wrappedNativeAudioFrame = soft.get();
        }
        if (null == wrappedNativeAudioFrame) {
            wrappedNativeAudioFrame = new WrappedNativeAudioFrame();
        }
        // Only the wrapped frame is reset, so timeStamp and normal keep whatever the previous user
        // set until the new caller overwrites them.
        wrappedNativeAudioFrame.reset();
        return wrappedNativeAudioFrame;
    }

    private final AudioFrame audioFrame;
    private long timeStamp;
    private boolean normal;

    private WrappedNativeAudioFrame() {
        audioFrame = new AudioFrame();
    }

    private void reset() {
        this.audioFrame.reset();
    }

    @CalledByNative
    @Keep
    public void recycle() {
        // When 10 entries are already queued, offer silently drops the frame. Nothing prevents the
        // same instance being queued twice, which would let two later obtain calls return one
        // shared object.
        framePool.offer(new SoftReference<>(this));
    }

    @CalledByNative
    @Keep
    public ByteBuffer getData() {
        return audioFrame.getData();
    }

    @CalledByNative
    @Keep
    public int getSamplesPerChannel() {
        return audioFrame.getSamplesPerChannel();
    }

    @CalledByNative
    @Keep
    public void setSamplesPerChannel(int samplesPerChannel) {
        audioFrame.setSamplesPerChannel(samplesPerChannel);
    }

    @CalledByNative
    @Keep
    public int getSampleRateHz() {
        // The sample rate is stored as the frame's samples-per-second value.
        return audioFrame.getSamplesPerSec();
    }

    @CalledByNative
    @Keep
    public void setSampleRateHz(int sampleRateHz) {
        audioFrame.setSamplesPerSec(sampleRateHz);
    }

    @CalledByNative
    @Keep
    public int getNumChannels() {
        return audioFrame.getChannels();
    }

    @CalledByNative
    @Keep
    public void setNumChannels(int numChannels) {
        audioFrame.setChannels(numChannels);
    }

    @CalledByNative
    @Keep
    public long getTimeStamp() {
        return timeStamp;
    }

    @CalledByNative
    @Keep
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isNormal() {
        return normal;
    }

    @CalledByNative
    @Keep
    public void setNormal(boolean normal) {
        this.normal = normal;
    }

    public AudioFrame getAudioFrame() {
        return audioFrame;
    }
}
