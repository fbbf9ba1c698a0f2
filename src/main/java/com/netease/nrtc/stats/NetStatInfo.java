/*
 * Collects one snapshot of network and sending statistics. Session-wide values sit in scalar
 * fields, and per-layer video values sit in a SparseArray of LayerStats keyed by layer index.
 * Instances come only from obtain, which draws from a static pool of at most two soft references
 * under LOCK and zeroes the object; they go back through recycle. Every layer getter and setter
 * goes through layerOf, which creates a zeroed LayerStats the first time an index is touched, so
 * reading an unknown layer returns 0 and leaves an entry behind. Layer entries survive reuse,
 * because reset zeroes them but never removes them.
 */
package com.netease.nrtc.stats;

import android.util.SparseArray;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
@SuppressWarnings("unused")
public final class NetStatInfo {

    /**
     * Caps the pool at two; objects recycled past that are left to the garbage collector.
     */
    private static final int MAX_POOL_SIZE = 2;
    /**
     * Shared by every instance and touched only inside obtain and recycle while LOCK is held.
     */
    private static Queue<SoftReference<NetStatInfo>> pool = new ArrayDeque<>(MAX_POOL_SIZE);
    /**
     * A private monitor for the pool, so outside code locking on the class object cannot block
     * obtain or recycle.
     */
    private static final Object LOCK = new Object();

    private int rtt;
    private int audioLostRate;
    private int videoLostRate;
    private int jitter;
    /**
     * Bitrates are long while most other fields are int; the per-layer send bitrate in LayerStats
     * is long as well.
     */
    private long audioSendBitrateKbps;
    private long paddingSendBitrateKbps;
    private int otherVersion;
    private int redRate;
    private int videoTotalPtks;
    private int videoArqPkts;
    private int videoMaxRespondPkts;
    private int audioTotalPtks;
    private int audioArqPkts;
    private int audioMaxRespondPkts;
    private int bwMaxKbps;
    private int sendBufferTimeMs;
    private int newQosMinRttMs;
    /**
     * These initializers only matter for a brand-new object, and obtain calls reset on that too,
     * so fresh and reused objects start the same way.
     */
    private int videoPacerDelay = 0;
    private int audioPacerDelay = 0;
    private int highResVideoCutoff = 0;
    private int simulcastStreamMode = 0;
    private int engineAVAsyncTime = 0;
    private int networkAVAsyncTime = 0;

    /**
     * Keys are layer indices exactly as passed to the layer methods, and they need not be
     * contiguous: touching layers 0 and 2 gives two entries. The capacity of three is only a
     * sizing hint, and more layers grow the array.
     */
    private SparseArray<LayerStats> layerStats = new SparseArray<>(3);

    /**
     * The per-layer counterpart of the scalar fields. As a non-static inner class, each entry
     * keeps a reference to its owning NetStatInfo.
     */
    private class LayerStats {

        long sendBitrateKbps = 0;
        long pFrameK = 0;
        long pFrameN = 0;
        int redundancyRate = 0;
        int dropFrameNum = 0;
        int iFrameNum = 0;
        int avgQp = 0;
        int longJumpFlag = 0;
        int frameKMin = 0;
        int remoteBandwidthLimit = 0;
        int avgEncodeUsage = 0;
        int avgJumpFrameRate = 0;
        int avgOverFrameRate = 0;

        /**
         * Called only from the outer reset, for every entry present, so a reused object reports 0
         * for any layer the new user never sets.
         */
        public void reset() {
            sendBitrateKbps = 0;
            pFrameK = 0;
            pFrameN = 0;
            longJumpFlag = 0;
            redundancyRate = 0;
            dropFrameNum = 0;
            avgQp = 0;
            iFrameNum = 0;
            frameKMin = 0;
            remoteBandwidthLimit = 0;
            avgEncodeUsage = 0;
            avgJumpFrameRate = 0;
            avgOverFrameRate = 0;
        }
    }

    @CalledByNative
    @Keep
    public static NetStatInfo obtain() {
        synchronized (LOCK) {
            NetStatInfo info = null;
            // The size check makes poll non-null. get may still return null if the collector
            // cleared the reference, and that falls through to a new instance.
            if (pool.size() > 0) {
                info = pool.poll().get();
            }
            if (info == null) {
                info = new NetStatInfo();
            }
            // Runs on both paths; for a pooled object it wipes the last user's data, including
            // every layer entry.
            info.reset();
            return info;
        }
    }

    private NetStatInfo() {
    }

    private void reset() {
        // Scalar fields come first, then each existing layer; nothing reads the object during
        // reset, so the order carries no meaning.
        rtt = 0;
        audioLostRate = 0;
        videoLostRate = 0;
        jitter = 0;
        audioSendBitrateKbps = 0;
        paddingSendBitrateKbps = 0;
        otherVersion = 0;
        redRate = 0;
        videoTotalPtks = 0;
        videoArqPkts = 0;
        videoMaxRespondPkts = 0;
        audioTotalPtks = 0;
        audioArqPkts = 0;
        audioMaxRespondPkts = 0;
        bwMaxKbps = 0;
        sendBufferTimeMs = 0;
        newQosMinRttMs = 0;
        videoPacerDelay = 0;
        audioPacerDelay = 0;
        highResVideoCutoff = 0;
        simulcastStreamMode = 0;
        engineAVAsyncTime = 0;
        networkAVAsyncTime = 0;
        // Size is read once, and the loop body only zeroes entries without adding or removing any,
        // so the count stays valid.
        for (int i = 0, size = layerStats.size(); i < size; i++) {
            layerStats.valueAt(i).reset();
        }
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (LOCK) {
            // Trace: with two pooled, a third recycle finds size 2, which is not below 2, so the
            // object is not kept. The caller must not use this object afterwards, because the next
            // obtain may return it and zero it.
            if (pool.size() < MAX_POOL_SIZE) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    public int getRtt() {
        return rtt;
    }

    @CalledByNative
    @Keep
    public void setRtt(int rtt) {
        this.rtt = rtt;
    }

    public int getAudioLostRate() {
        return audioLostRate;
    }

    @CalledByNative
    @Keep
    public void setAudioLostRate(int audioLostRate) {
        this.audioLostRate = audioLostRate;
    }

    public int getVideoLostRate() {
        return videoLostRate;
    }

    @CalledByNative
    @Keep
    public void setVideoLostRate(int videoLostRate) {
        this.videoLostRate = videoLostRate;
    }

    public int getJitter() {
        return jitter;
    }

    @CalledByNative
    @Keep
    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    public long getAudioSendBitrateKbps() {
        return audioSendBitrateKbps;
    }

    @CalledByNative
    @Keep
    public void setAudioSendBitrateKbps(long audioSendBitrateKbps) {
        this.audioSendBitrateKbps = audioSendBitrateKbps;
    }

    /**
     * Through layerOf, asking for an untouched layer allocates that layer and returns 0 rather
     * than failing.
     */
    public long getVideoSendBitrateKbps(int layer) {
        return layerOf(layer).sendBitrateKbps;
    }

    @CalledByNative
    @Keep
    public void setVideoSendBitrateKbps(int layer, long videoSendBitrateKbps) {
        // Setting an unseen layer index creates its entry, and later reads of that index see this
        // value until the next reset.
        layerOf(layer).sendBitrateKbps = videoSendBitrateKbps;
    }

    public long getPaddingSendBitrateKbps() {
        return paddingSendBitrateKbps;
    }

    @CalledByNative
    @Keep
    public void setPaddingSendBitrateKbps(long paddingSendBitrateKbps) {
        this.paddingSendBitrateKbps = paddingSendBitrateKbps;
    }

    public long getVideoPFrameK(int layer) {
        return layerOf(layer).pFrameK;
    }

    @CalledByNative
    @Keep
    public void setVideoPFrameK(int layer, long pFrameK) {
        layerOf(layer).pFrameK = pFrameK;
    }

    public long getVideoPFrameN(int layer) {
        return layerOf(layer).pFrameN;
    }

    @CalledByNative
    @Keep
    public void setVideoPFrameN(int layer, long pFrameN) {
        layerOf(layer).pFrameN = pFrameN;
    }

    public int getVideoRedundancyRate(int layer) {
        return layerOf(layer).redundancyRate;
    }

    @CalledByNative
    @Keep
    public void setVideoRedundancyRate(int layer, int videoRedundancyRate) {
        layerOf(layer).redundancyRate = videoRedundancyRate;
    }

    public int getVideoDropFrameNum(int layer) {
        return layerOf(layer).dropFrameNum;
    }

    @CalledByNative
    @Keep
    public void setVideoDropFrameNum(int layer, int videoDropFrameNum) {
        layerOf(layer).dropFrameNum = videoDropFrameNum;
    }

    public int getVideoIFrameNum(int layer) {
        return layerOf(layer).iFrameNum;
    }

    @CalledByNative
    @Keep
    public void setVideoIFrameNum(int layer, int videoIFrameNum) {
        layerOf(layer).iFrameNum = videoIFrameNum;
    }

    public int getVideoLongJumpFlag(int layer) {
        return layerOf(layer).longJumpFlag;
    }

    @CalledByNative
    @Keep
    public void setVideoLongJumpFlag(int layer, int videoLongJumpFlag) {
        layerOf(layer).longJumpFlag = videoLongJumpFlag;
    }

    public int getOtherVersion() {
        return otherVersion;
    }

    @CalledByNative
    @Keep
    public void setOtherVersion(int otherVersion) {
        this.otherVersion = otherVersion;
    }

    public int getRedRate() {
        return redRate;
    }

    @CalledByNative
    @Keep
    public void setaRedRate(int redRate) {
        this.redRate = redRate;
    }

    /**
     * This value and the next five, all but the audio packet total, are only stored; this class
     * has no getter for them.
     */
    @CalledByNative
    @Keep
    public void setVideoTotalPtks(int totalPtks) {
        this.videoTotalPtks = totalPtks;
    }

    @CalledByNative
    @Keep
    public void setVideoArqPkts(int vArqPkts) {
        this.videoArqPkts = vArqPkts;
    }

    @CalledByNative
    @Keep
    public void setVideoMaxRespondPkts(int vMaxRespondPkts) {
        this.videoMaxRespondPkts = vMaxRespondPkts;
    }

    /** The audio packets sent in the session so far. */
    public int getAudioTotalPtks() {
        return audioTotalPtks;
    }

    @CalledByNative
    @Keep
    public void setAudioTotalPtks(int totalPtks) {
        this.audioTotalPtks = totalPtks;
    }

    @CalledByNative
    @Keep
    public void setAudioArqPkts(int aArqPkts) {
        this.audioArqPkts = aArqPkts;
    }

    @CalledByNative
    @Keep
    public void setAudioMaxRespondPkts(int aMaxRespondPkts) {
        this.audioMaxRespondPkts = aMaxRespondPkts;
    }

    public int getBwMaxKbps() {
        return bwMaxKbps;
    }

    @CalledByNative
    @Keep
    public void setBwMaxKbps(int bwMaxKbps) {
        this.bwMaxKbps = bwMaxKbps;
    }

    public int getSendBufferTimeMs() {
        return sendBufferTimeMs;
    }

    @CalledByNative
    @Keep
    public void setSendBufferTimeMs(int sendBufferTimeMs) {
        this.sendBufferTimeMs = sendBufferTimeMs;
    }

    public int getNewQosMinRttMs() {
        return newQosMinRttMs;
    }

    @CalledByNative
    @Keep
    public void setNewQosMinRttMs(int newQosMinRttMs) {
        this.newQosMinRttMs = newQosMinRttMs;
    }

    /**
     * Despite the plain name, this is per-layer: it reads avgQp of the given layer through
     * layerOf.
     */
    public int getAvgQp(int layer) {
        return layerOf(layer).avgQp;
    }

    @CalledByNative
    @Keep
    public void setAvgQp(int layer, int avgQp) {
        layerOf(layer).avgQp = avgQp;
    }

    public int getVideoPacerDelay() {
        return videoPacerDelay;
    }

    @CalledByNative
    @Keep
    public void setVideoPacerDelay(int videoPacerDelay) {
        this.videoPacerDelay = videoPacerDelay;
    }

    public int getAudioPacerDelay() {
        return audioPacerDelay;
    }

    @CalledByNative
    @Keep
    public void setAudioPacerDelay(int audioPacerDelay) {
        this.audioPacerDelay = audioPacerDelay;
    }

    public int getHighResVideoCutoff() {
        return highResVideoCutoff;
    }

    @CalledByNative
    @Keep
    public void setHighResVideoCutoff(int cutOff) {
        this.highResVideoCutoff = cutOff;
    }

    public int getSimulcastStreamMode() {
        return simulcastStreamMode;
    }

    @CalledByNative
    @Keep
    public void setSimulcastStreamMode(int mode) {
        this.simulcastStreamMode = mode;
    }

    public int getVideoFrameKMin(int layer) {
        return layerOf(layer).frameKMin;
    }

    @CalledByNative
    @Keep
    public void setVideoFrameKMin(int layer, int frameKMin) {
        layerOf(layer).frameKMin = frameKMin;
    }

    public int getVideoRemoteBandwidthLimit(int layer) {
        return layerOf(layer).remoteBandwidthLimit;
    }

    @CalledByNative
    @Keep
    public void setVideoRemoteBandwidthLimit(int layer, int limit) {
        layerOf(layer).remoteBandwidthLimit = limit;
    }

    /**
     * Per-layer like avgQp; this getter and the two average frame-rate getters also create the
     * layer on first read.
     */
    public int getAvgEncodeUsage(int layer) {
        return layerOf(layer).avgEncodeUsage;
    }

    @CalledByNative
    @Keep
    public void setAvgEncodeUsage(int layer, int avgEncodeUsage) {
        layerOf(layer).avgEncodeUsage = avgEncodeUsage;
    }

    public int getAvgJumpFrameRate(int layer) {
        return layerOf(layer).avgJumpFrameRate;
    }

    @CalledByNative
    @Keep
    public void setAvgJumpFrameRate(int layer, int avgJumpFrameRate) {
        layerOf(layer).avgJumpFrameRate = avgJumpFrameRate;
    }

    public int getAvgOverFrameRate(int layer) {
        return layerOf(layer).avgOverFrameRate;
    }

    @CalledByNative
    @Keep
    public void setAvgOverFrameRate(int layer, int avgOverFrameRate) {
        layerOf(layer).avgOverFrameRate = avgOverFrameRate;
    }

    private LayerStats layerOf(int index) {
        // SparseArray.get returns null for a missing key, which is the cue to insert one. For
        // example, layerOf(1) on an empty array inserts and returns a zeroed entry, and a second
        // call returns that same entry.
        LayerStats stats = layerStats.get(index);
        if (stats == null) {
            stats = new LayerStats();
            layerStats.put(index, stats);
        }
        return stats;
    }

    public int getEngineAVAsyncTime() {
        return engineAVAsyncTime;
    }

    @CalledByNative
    @Keep
    public void setEngineAVAsyncTime(int engineAVAsyncTime) {
        this.engineAVAsyncTime = engineAVAsyncTime;
    }

    public int getNetworkAVAsyncTime() {
        return networkAVAsyncTime;
    }

    @CalledByNative
    @Keep
    public void setNetworkAVAsyncTime(int networkAVAsyncTime) {
        this.networkAVAsyncTime = networkAVAsyncTime;
    }

}
