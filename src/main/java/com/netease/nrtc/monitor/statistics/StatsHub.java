/*
 * Gathers one statistics upload: per-user receive figures, send-side state and published-stream
 * lists, with one sample taken each time updateVoiceRxStats runs. Scalar state (session state,
 * CPU, traffic, audio packet rates) arrives through the listener and is copied into the tx sample
 * at that moment. Video and AV-sync receive figures come from their own update calls. shouldReport
 * turns true after 15 voice samples, and appendTo writes and empties every buffer; reset also
 * zeroes traffic and rates. Every method except getListener and the three MediaStats getters locks
 * the hub.
 */
package com.netease.nrtc.monitor.statistics;

import android.util.LongSparseArray;

import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VideoRxSubscribeModel;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.AVSyncStat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Collects one upload's worth of samples (one every 2 s): per-user receive figures under "rx",
 * the send side under "tx" and the published streams under "multi_pub_video". The monitor feeds
 * the session state, CPU rates and receive packet rates through the listener, the engine the
 * traffic and the audio it sends; nothing here measures published streams, so those stay empty.
 * {@link #appendTo} drains the samples.
 */
public class StatsHub implements StatsReportItem {
    /**
     * At one sample every 2 s, 15 samples make an upload span about 30 s.
     */
    private static final int SAMPLES_PER_UPLOAD = 15;

    /**
     * The monitor and the engine push figures through these callbacks. Each one stores the latest
     * values under the hub's lock and builds no sample itself.
     */
    public interface StatsHubListener {
        void onStateChanged(int state);

        void onCpuRates(float systemRate, float appRate);

        void onTraffic(long txBytes, long rxBytes);

        void onAudioTx(int packetsPerSecond, int encodedBitrate, long sentBitrate);

        void onAudioRx(int packetsPerSecond);

        void onVideoRx(int packetsPerSecond);
    }

    /** Packet rate and encoded bitrate of one direction and media. */
    public static class MediaStats {
        private int packetsPerSecond;
        private int encodedBitrate;

        public int getPacketsPerSecond() {
            return packetsPerSecond;
        }

        public int getEncodedBitrate() {
            return encodedBitrate;
        }
    }

    /**
     * rxAudio and rxVideo only ever get a packet rate; nothing here sets their encodedBitrate, so
     * it stays 0.
     */
    private final MediaStats rxAudio = new MediaStats();
    private final MediaStats txAudio = new MediaStats();
    private final MediaStats rxVideo = new MediaStats();
    /**
     * Stored next to txAudio but left out of the tx samples; only getTxAudioSentBitrate reads it.
     */
    private long txAudioSentBitrate;
    private long txBytes;
    private long rxBytes;
    private int state;
    private float systemCpu;
    private float appCpu;
    /**
     * Never filled here, so each published-video entry is an empty array unless a caller adds to
     * the list that getSimulcastVideos returns.
     */
    private ArrayList<SessionStats.SimulcastVideo> simulcastVideos = new ArrayList<>();

    /**
     * Counts voice samples only; shouldReport compares it with SAMPLES_PER_UPLOAD.
     */
    private int samples;
    /**
     * Sample buffers with one entry per update call; appendTo writes them into the upload and
     * replaces them with fresh arrays.
     */
    private JSONArray audioSamples = new JSONArray();
    private JSONArray videoSamples = new JSONArray();
    private JSONArray avSyncSamples = new JSONArray();
    private JSONArray txSamples = new JSONArray();
    private JSONArray pubVideoSamples = new JSONArray();

    /**
     * Each callback locks the outer hub rather than the listener, so updates and sample building
     * never interleave.
     */
    private final StatsHubListener listener = new StatsHubListener() {
        @Override
        public void onStateChanged(int newState) {
            synchronized (StatsHub.this) {
                state = newState;
            }
        }

        @Override
        public void onCpuRates(float systemRate, float appRate) {
            synchronized (StatsHub.this) {
                systemCpu = systemRate;
                appCpu = appRate;
            }
        }

        @Override
        public void onTraffic(long tx, long rx) {
            synchronized (StatsHub.this) {
                txBytes = tx;
                rxBytes = rx;
            }
        }

        @Override
        public void onAudioTx(int packetsPerSecond, int encodedBitrate, long sentBitrate) {
            synchronized (StatsHub.this) {
                txAudio.packetsPerSecond = packetsPerSecond;
                txAudio.encodedBitrate = encodedBitrate;
                txAudioSentBitrate = sentBitrate;
            }
        }

        @Override
        public void onAudioRx(int packetsPerSecond) {
            synchronized (StatsHub.this) {
                rxAudio.packetsPerSecond = packetsPerSecond;
            }
        }

        @Override
        public void onVideoRx(int packetsPerSecond) {
            synchronized (StatsHub.this) {
                rxVideo.packetsPerSecond = packetsPerSecond;
            }
        }
    };

    public StatsHubListener getListener() {
        return listener;
    }

    public synchronized long getRxBytes() {
        return rxBytes;
    }

    public synchronized long getTxBytes() {
        return txBytes;
    }

    /**
     * Returns the live object without locking; its fields change as listener calls arrive, so
     * consecutive reads can see values from different calls.
     */
    public MediaStats getRxAudioStats() {
        return rxAudio;
    }

    public MediaStats getTxAudioStats() {
        return txAudio;
    }

    public MediaStats getRxVideoStats() {
        return rxVideo;
    }

    public synchronized long getTxAudioSentBitrate() {
        return txAudioSentBitrate;
    }

    /**
     * Hands out the list itself. reset swaps in a new list, so a reference kept across a reset no
     * longer feeds the samples.
     */
    public synchronized ArrayList<SessionStats.SimulcastVideo> getSimulcastVideos() {
        return simulcastVideos;
    }

    /** Starts a sample: the voice figures and the send side as they stand. */
    public synchronized void updateVoiceRxStats(LongSparseArray<VoiceRxStatistics> stats) {
        JSONObject sample = new JSONObject();
        try {
            // Each user id becomes a string key with its five period figures; for example, uid
            // 1001 maps to "1001".
            for (int i = 0; i < stats.size(); i++) {
                VoiceRxStatistics s = stats.valueAt(i);
                sample.put(String.valueOf(stats.keyAt(i)), new JSONObject().put("gap", s.gapPacketCountPeriod)
                        .put("normal", s.normalPacketCountPeriod).put("plc", s.plcPacketCountPeriod)
                        .put("freeze", s.freezeSessionRatePeriod).put("jb_delay", s.jbDelay));
            }
            // The send side is snapshotted here, so its values are whatever the listener last set
            // before this call.
            txSamples.put(new JSONObject().put("state", state).put("a_pps", txAudio.packetsPerSecond)
                    .put("a_kbps", txAudio.encodedBitrate).put("tx_bytes", txBytes).put("rx_bytes", rxBytes)
                    .put("cpu", systemCpu).put("app_cpu", appCpu));
            // One array per sample, empty when no simulcast videos are listed, so pubVideoSamples
            // grows in step with txSamples.
            JSONArray pub = new JSONArray();
            for (SessionStats.SimulcastVideo video : simulcastVideos) {
                pub.put(new JSONObject().put("type", video.videoType).put("pps", video.txVideoPacketsPerSecond)
                        .put("kbps", video.txVideoEncodedBitrate));
            }
            pubVideoSamples.put(pub);
        } catch (JSONException ignored) {
            // keys are never null and values are finite
        }
        // Only this method advances samples, so the video and AV-sync arrays match it in length
        // only when each update runs once per tick.
        audioSamples.put(sample);
        samples++;
    }

    /** Video figures of the users subscribed in this sample, or just unsubscribed. */
    public synchronized void updateVideoRxStats(LongSparseArray<VideoRxStatistics> stats,
                                                LongSparseArray<VideoRxSubscribeModel> models) {
        JSONObject sample = new JSONObject();
        for (int i = 0; i < stats.size(); i++) {
            VideoRxSubscribeModel model = models.get(stats.keyAt(i));
            // A user with no subscribe model is always reported; a user with one is reported only
            // when its needReport says so.
            if (model == null || model.needReport()) {
                VideoRxStatistics s = stats.valueAt(i);
                try {
                    sample.put(String.valueOf(stats.keyAt(i)), new JSONObject()
                            .put("received", s.receivePacketCountPeriod).put("decoded", s.decodedPacketCountPeriod));
                } catch (JSONException ignored) {
                    // keys are never null
                }
            }
        }
        // Added even when empty, so a tick with no qualifying users still takes a slot in the
        // video array.
        videoSamples.put(sample);
    }

    public synchronized void updateAvSyncStats(LongSparseArray<AVSyncStat> stats) {
        JSONObject sample = new JSONObject();
        for (int i = 0; i < stats.size(); i++) {
            AVSyncStat s = stats.valueAt(i);
            try {
                sample.put(String.valueOf(stats.keyAt(i)), new JSONObject()
                        .put("va_diff", s.getMaxVideoAudioTimestampDiff())
                        .put("av_diff", s.getMaxAudioVideoTimestampDiff())
                        .put("decode_only", s.getDecodeOnlyFrames()));
            } catch (JSONException ignored) {
                // keys are never null
            }
        }
        // As with video, an empty object is added when there are no entries.
        avSyncSamples.put(sample);
    }

    public synchronized boolean shouldReport() {
        return samples >= SAMPLES_PER_UPLOAD;
    }

    /** Writes the samples gathered since the last upload and starts over. */
    @Override
    public synchronized void appendTo(JSONObject json) throws JSONException {
        // The number of voice samples in this upload, for example 15 when it is sent as soon as
        // shouldReport turns true.
        json.put("samples", samples);
        json.put("rx", new JSONObject().put("audio", audioSamples).put("video", videoSamples)
                .put("av_sync", avSyncSamples));
        json.put("tx", new JSONObject().put("samples", txSamples));
        json.put("multi_pub_video", pubVideoSamples);
        // Clearing under the same lock keeps any sample from landing between the write and the
        // reset.
        clearSamples();
    }

    public synchronized void reset() {
        clearSamples();
        txBytes = 0;
        rxBytes = 0;
        // Zeroing goes through the listener, whose callbacks lock the hub again; Java monitors are
        // reentrant, so this does not block.
        listener.onAudioTx(0, 0, 0);
        listener.onAudioRx(0);
        listener.onVideoRx(0);
        // state and the CPU rates survive a reset.
        simulcastVideos = new ArrayList<>();
    }

    private void clearSamples() {
        samples = 0;
        audioSamples = new JSONArray();
        videoSamples = new JSONArray();
        avSyncSamples = new JSONArray();
        txSamples = new JSONArray();
        pubVideoSamples = new JSONArray();
    }
}
