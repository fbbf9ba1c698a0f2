/*
 * Collects per-user audio, video and A/V-sync receive statistics plus CPU, memory and traffic
 * figures for a call, and periodically turns them into a JSON report that is posted over HTTP.
 * start() runs a task on its own handler thread roughly every 2 s. Each run pulls raw cumulative
 * counters through MonitorCallback, turns them into per-period deltas, feeds the active users'
 * records into StatsHub, and reports a forked SessionStats. When StatsHub signals it, every
 * StatsReportItem appends its section to one JSON object, which is padded and uploaded on a shared
 * thread. Almost all mutable state is shared between callers and the handler thread under
 * statsLock.
 */
package com.netease.nrtc.monitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VideoRxSubscribeModel;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceTxStatistics;
import com.netease.nrtc.monitor.statistics.AppInfoStats;
import com.netease.nrtc.monitor.statistics.StatsCollector;
import com.netease.nrtc.monitor.statistics.StatsHub;
import com.netease.nrtc.monitor.statistics.StatsReportItem;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.utility.SharedMiscThread;
import com.netease.nrtc.utility.UidConsumer;
import com.netease.nrtc.video.encoder.ReceiveStats;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.http.HttpStack;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.LooperUtils;
import com.netease.yunxin.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsMonitor {

    /**
     * Keys stripped from the "tx" section by padSamples once uploadState is 3; filled by the
     * static block at the end of the class.
     */
    private final static ArrayList<String> ignoredTxKeys = new ArrayList<>();
    private final MonitorCallback callback;
    private Handler workHandler;
    /**
     * Default endpoint, kept unless the constructor receives a non-empty URL starting with "http".
     */
    private String uploadUrl = "https://stats.example/statistic/realtime/sdkinfo";
    private final StatsCollector statsCollector = new StatsCollector();
    /**
     * Reporters appended to the JSON in list order: statsHub, then AppInfoStats, then
     * statsCollector once registerCollector has run.
     */
    private final List<StatsReportItem> reporters = new ArrayList<>();
    private final Object statsLock = new Object();
    /**
     * Non-null exactly while monitoring runs; start() and stop() test it to stay idempotent.
     */
    @GuardedBy("statsLock")
    private Runnable periodicTask;
    private MemoryMonitor memoryMonitor;
    private TrafficMonitor trafficMonitor;
    private CpuMonitor cpuMonitor;
    private PerformanceReporter systemLoad;
    /**
     * Scratch maps rebuilt on every sample so that only users in the current video uid list reach
     * StatsHub.
     */
    @GuardedBy("statsLock")
    private LongSparseArray<VoiceRxStatistics> activeVoiceStats;
    @GuardedBy("statsLock")
    private LongSparseArray<VideoRxSubscribeModel> videoSubscribeModels;
    /**
     * Per-user voice records keyed by uid; they hold the last cumulative counters so each sample
     * can compute deltas.
     */
    @GuardedBy("statsLock")
    private LongSparseArray<VoiceRxStatistics> voiceRxStats;
    @GuardedBy("statsLock")
    private VoiceTxStatistics voiceTxStats;
    @GuardedBy("statsLock")
    private SessionStats sessionStats;
    @GuardedBy("statsLock")
    private LongSparseArray<VideoRxStatistics> videoRxStats;
    @GuardedBy("statsLock")
    private LongSparseArray<VideoRxStatistics> activeVideoStats;
    // av sync
    @GuardedBy("statsLock")
    private LongSparseArray<AVSyncStat> avSyncStats;
    @GuardedBy("statsLock")
    private LongSparseArray<AVSyncStat> activeAvSyncStats;
    private final StatsHub statsHub;
    /**
     * Moves 1 while the callback reports a pending session, then 1 to 2 once it does not, then 2
     * to 3 after a report; it starts at 3, which is the only state in which ignored tx keys are
     * removed.
     */
    private final AtomicInteger uploadState;
    /** When the last sample was taken: the receive packet rates are per second of the period since. */
    private long lastSampleTs;

    // best & worst
    @GuardedBy("statsLock")
    private VoiceRxStatistics bestVoiceStats;
    /**
     * Voice records with the highest and lowest freeze rate among users whose records were removed
     * by buildRtcStats.
     */
    @GuardedBy("statsLock")
    private VoiceRxStatistics worstVoiceStats;
    /**
     * Gap and total audio packet counts summed over users whose records were removed, so the
     * session totals keep them.
     */
    @GuardedBy("statsLock")
    private SessionStats audioSessionStats;

    /**
     * Creates every map and monitor up front so the sampling code never meets a null collection;
     * reporting begins only after start().
     */
    public StatisticsMonitor(String appKey, String url, MonitorCallback callback) {
        Checker.checkNotNull(callback);
        this.callback = callback;
        this.uploadState = new AtomicInteger(3);
        statsHub = new StatsHub();
        reporters.add(statsHub);
        reporters.add(new AppInfoStats(appKey));
        activeVoiceStats = new LongSparseArray<>();
        videoSubscribeModels = new LongSparseArray<>();
        voiceRxStats = new LongSparseArray<>();
        voiceTxStats = new VoiceTxStatistics();
        sessionStats = new SessionStats();

        videoRxStats = new LongSparseArray<>();
        activeVideoStats = new LongSparseArray<>();

        avSyncStats = new LongSparseArray<>();
        activeAvSyncStats = new LongSparseArray<>();

        cpuMonitor = new CpuMonitor();
        memoryMonitor = new MemoryMonitor();
        systemLoad = new PerformanceReporter();
        trafficMonitor = new TrafficMonitor();

        setUploadUrl(url);
    }

    private void setUploadUrl(String url) {
        if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"))) {
            uploadUrl = url;
        }
    }

    // /////////////////////////////////////////////////////////////////

    public void start() {
        // Each start after a stop builds a new HandlerThread, because shutdown quits the old
        // looper.
        synchronized (statsLock) {
            if (periodicTask == null) {
                HandlerThread thread = new HandlerThread("nrtc_monitor");
                thread.start();
                workHandler = new Handler(thread.getLooper());
                periodicTask = new Runnable() {
                    @Override
                    public void run() {
                        // Thread CPU time, not wall time, is measured, so only the CPU spent in
                        // the run shortens the next delay.
                        long cpuTimeStart = SystemClock.currentThreadTimeMillis();
                        if (callback.isSampling()) {
                            sampleStats();
                            applySessionState(0);
                        }
                        long cpuTimeEnd = SystemClock.currentThreadTimeMillis();
                        // Keeps runs about 2 s apart: if a run used 150 ms of CPU, the next is
                        // posted after 1850 ms, and never with a negative delay.
                        workHandler.postDelayed(this, Math.max(2000L - (cpuTimeEnd - cpuTimeStart), 0L));
                    }
                };
                // Baseline for the first period, so the first per-second rates cover the 2 s
                // before the first run.
                lastSampleTs = SystemClock.elapsedRealtime();
                workHandler.postDelayed(periodicTask, 2000L);
                Trace.i("StatisticsMonitor", "start session stats");
            }
        }
        Trace.i("StatisticsMonitor", "Statistics monitor started");
    }

    /**
     * Reports the final session state 2 and clears records under the lock, then leaves the last
     * upload and looper shutdown to the handler thread.
     */
    public void stop() {
        synchronized (statsLock) {
            if (periodicTask != null) {
                workHandler.removeCallbacks(periodicTask);
                applySessionState(2);
                clearSession();
                // Cleared so a later start() can create a fresh thread and task.
                periodicTask = null;
                uploadLastPacket();  // 在工作线程上释放
            }
        }
    }

    /** Drops the records of the session that ended, so that the next one starts fresh. */
    private void clearSession() {
        voiceRxStats.clear();
        videoRxStats.clear();
        avSyncStats.clear();
        videoSubscribeModels.clear();
        bestVoiceStats = null;
        worstVoiceStats = null;
        audioSessionStats = null;
        // Replaced rather than cleared, so a SessionStats forked and reported earlier is not
        // changed.
        sessionStats = new SessionStats();
    }

    private void uploadLastPacket() {
        Trace.i("StatisticsMonitor", "upload  last packet");
        // Runs after any sample already queued on the handler, so the final report is built on the
        // same thread as periodic ones.
        workHandler.post(this::shutdown);
    }

    /**
     * Sends one last report, then resets the hub and traffic counters before the looper quits.
     */
    private void shutdown() {
        reportStats();
        resetStats();
        LooperUtils.quitSafely(workHandler);
        Trace.i("StatisticsMonitor", "Statistic monitor stopped");
    }

    public void registerCollector() {
        synchronized (statsLock) {
            callback.addCollectorListener(statsCollector.getListener());
            reporters.add(statsCollector);
        }
    }

    /**
     * Any earlier records for this uid are first folded into the best/worst and departed totals
     * and removed by buildRtcStats, so a rejoin starts from zero counters; an existing A/V-sync
     * record is kept.
     */
    public void onUserJoined(long uid) {
        synchronized (statsLock) {
            buildRtcStats(uid);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            if (voiceRxStats.get(uid) == null) {
                VoiceRxStatistics rxStatistics = new VoiceRxStatistics();
                rxStatistics.uid = uid;
                rxStatistics.joinedTimestamp = elapsedRealtime;
                voiceRxStats.put(uid, rxStatistics);
            }
            if (videoRxStats.get(uid) == null) {
                VideoRxStatistics rxStatistics = new VideoRxStatistics();
                rxStatistics.uid = uid;
                rxStatistics.joinedTimestamp = elapsedRealtime;
                videoRxStats.put(uid, rxStatistics);
            }
            if (avSyncStats.get(uid) == null) {
                AVSyncStat avSyncStat = AVSyncStat.obtain();
                avSyncStat.setBaseTimestamp(elapsedRealtime);
                avSyncStats.put(uid, avSyncStat);
            }
        }
    }

    /**
     * Sets the timestamp sessionDuration() measures from; until this runs the reported duration
     * stays 0.
     */
    public void startTxSession(long uid) {
        synchronized (statsLock) {
            voiceTxStats.uid = uid;
            voiceTxStats.joinedTimestamp = SystemClock.elapsedRealtime();
        }
    }

    public void collectVoiceStats(long uid) {
        collectVoiceRaw(uid);
    }

    public void markSessionConnected() {
        applySessionState(1);
    }

    /**
     * Removes this user's voice and video records as a side effect; see buildRtcStats.
     */
    public RtcStats getRtcStats(long uid) {
        return buildRtcStats(uid);
    }

    public void flushAsync() {
        ThreadUtils.runOnThread(workHandler, this::flushStats);
    }

    /**
     * Registers the hub listener before reporting, as sampleStats does, so the report is built
     * with the listener attached.
     */
    private void flushStats() {
        callback.addStatsHubListener(statsHub.getListener());
        reportStats();
    }

    private void setReportState(int state) {
        statsHub.getListener().onStateChanged(state);
    }

    public void setSessionState(int state) {
        ThreadUtils.runOnThread(workHandler, () -> setReportState(state));
    }

    //////////////////////////////////////////////////////////////////////
    private void applySessionState(int reason) {
        SessionStats forked;
        synchronized (statsLock) {
            sessionStats.sessionState = reason;
            sessionStats.sessionDuration = sessionDuration();
            // Forked inside the lock and reported outside it, so the callback receives a snapshot
            // and runs without holding statsLock.
            forked = sessionStats.fork();
        }
        callback.reportSession(forked);
    }

    /** Time since this user joined; 0 before startTxSession. */
    private long sessionDuration() {
        long joinedTimestamp = voiceTxStats.joinedTimestamp;
        return joinedTimestamp != 0L ? SystemClock.elapsedRealtime() - joinedTimestamp : 0L;
    }

    /**
     * Order matters: raw counters are refreshed before deltas are aggregated, and tick() samples
     * CPU and memory before fillSessionStats reads them.
     */
    private void sampleStats() {
        synchronized (statsLock) {
            callback.addStatsHubListener(statsHub.getListener());
            callback.forEachVideoUid(this::collectRawStats, true);
            // fillVideoUids writes into this 10-slot array and returns how many slots it used;
            // only the first len entries are read below.
            long[] uids = new long[10];
            int len = callback.fillVideoUids(uids);
            updateVideoSubscriptions(callback.getSubscribedUids(), uids, len, callback.hasPendingSession());
            long now = SystemClock.elapsedRealtime();
            // Actual elapsed time since the last sample, used to turn packet counts into rates
            // when the task runs late.
            long periodMs = now - lastSampleTs;
            lastSampleTs = now;
            updateVoiceStats(uids, len, periodMs);
            updateVideoStats(uids, len, periodMs);
            updateAvSyncStats(uids, len);
            tick();
            fillSessionStats();
        }
    }

    private void collectRawStats(long uid) {
        collectVoiceRaw(uid);
        collectVideoRaw(uid);
        collectAvSyncRaw(uid);
    }

    /**
     * Creates a subscription model for each listed uid on first sight and records whether that uid
     * is currently in the subscribed set.
     */
    private void updateVideoSubscriptions(HashSet<Long> subscribed, long[] uids, int len,
                                          boolean hasPendingSession) {
        if (hasPendingSession) {
            uploadState.set(1);
        } else {
            uploadState.compareAndSet(1, 2);
        }
        // The uploadState transition above still happens when no uids were listed.
        if (len <= 0) {
            return;
        }
        for (int i = 0; i < len; ++i) {
            long uid = uids[i];
            VideoRxSubscribeModel model = videoSubscribeModels.get(uid);
            if (model == null) {
                model = new VideoRxSubscribeModel(uid);
                videoSubscribeModels.put(uid, model);
            }
            model.updateStatus(subscribed.contains(uid));
        }
    }

    /**
     * Sums this period's deltas across the listed users that have voice records; uids without one
     * are skipped.
     */
    private void updateVoiceStats(long[] uids, int len, long periodMs) {
        activeVoiceStats.clear();
        int totalPacketCount = 0;
        int packetGap = 0;
        int received = 0;
        if (len > 0) {
            for (int i = 0; i < len; ++i) {
                VoiceRxStatistics stat = voiceRxStats.get(uids[i]);
                if (stat != null) {
                    activeVoiceStats.put(uids[i], stat);
                    packetGap += stat.gapPacketCountPeriod;
                    received += stat.normalPacketCountPeriod;
                    totalPacketCount += stat.gapPacketCountPeriod + stat.normalPacketCountPeriod + stat.plcPacketCountPeriod;
                }
            }
        }
        sessionStats.rxBytes = statsHub.getRxBytes();
        sessionStats.txBytes = statsHub.getTxBytes();
        // Freeze percentage of the period: 5 gap packets out of 100 total gives 5; 0 when no
        // packets arrived, avoiding a division by zero.
        sessionStats.audioFreeze = totalPacketCount != 0 ? packetGap * 100 / totalPacketCount : 0;
        statsHub.getListener().onAudioRx(perSecond(received, periodMs));
        statsHub.updateVoiceRxStats(activeVoiceStats);
    }

    private void updateVideoStats(long[] uids, int len, long periodMs) {
        activeVideoStats.clear();
        int received = 0;
        if (len > 0) {
            for (int i = 0; i < len; ++i) {
                VideoRxStatistics stat = videoRxStats.get(uids[i]);
                if (stat != null) {
                    activeVideoStats.put(uids[i], stat);
                    received += stat.receivePacketCountPeriod;
                }
            }
        }
        statsHub.getListener().onVideoRx(perSecond(received, periodMs));
        statsHub.updateVideoRxStats(activeVideoStats, videoSubscribeModels);
    }

    /**
     * Scales a count over periodMs to a per-second rate: 300 packets over 2000 ms gives 150;
     * returns 0 for a zero or negative period.
     */
    private static int perSecond(long count, long periodMs) {
        return periodMs > 0 ? (int) (count * 1000 / periodMs) : 0;
    }

    private void updateAvSyncStats(long[] uids, int len) {
        activeAvSyncStats.clear();
        if (len > 0) {
            for (int i = 0; i < len; ++i) {
                AVSyncStat stat = avSyncStats.get(uids[i]);
                if (stat != null) {
                    activeAvSyncStats.put(uids[i], stat);
                }
            }
        }
        statsHub.updateAvSyncStats(activeAvSyncStats);
    }

    /**
     * Removes the user's voice and video records in the same locked step that reads them, so a
     * record is never both folded into the totals and still sampled.
     */
    private RtcStats buildRtcStats(long uid) {
        RtcStats stats = new RtcStats();
        stats.uid = uid;
        synchronized (statsLock) {
            fillRtcStats(uid, stats);
            removeVideoStats(uid);
        }
        return stats;
    }

    /**
     * Reads and deletes the voice record; its final counts go into the best/worst picks and the
     * departed totals, and nothing is filled when none exists.
     */
    private void fillRtcStats(long uid, RtcStats outStats) {
        VoiceRxStatistics rawStat = voiceRxStats.get(uid);
        voiceRxStats.delete(uid);
        if (rawStat == null) {
            return;
        }
        rawStat.sessionDuration = SystemClock.elapsedRealtime() - rawStat.joinedTimestamp;
        outStats.freezeSessionRate = rawStat.freezeSessionRate;
        outStats.duration = rawStat.sessionDuration;
        // Strict comparisons keep the earlier user on ties.
        if (worstVoiceStats == null || worstVoiceStats.freezeSessionRate < rawStat.freezeSessionRate) {
            worstVoiceStats = rawStat;
        }
        if (bestVoiceStats == null || bestVoiceStats.freezeSessionRate > rawStat.freezeSessionRate) {
            bestVoiceStats = rawStat;
        }
        if (audioSessionStats == null) {
            audioSessionStats = new SessionStats();
        }
        // Cumulative counts since joining, not the last period's deltas.
        int packetCount = rawStat.gapPacketCount + rawStat.normalPacketCount + rawStat.plcPacketCount;
        audioSessionStats.audioGapPacket += rawStat.gapPacketCount;
        audioSessionStats.audioTotalPacket += packetCount;
    }

    private void removeVideoStats(long uid) {
        videoRxStats.delete(uid);
    }

    /**
     * Chooses among live records and the departed best/worst; with <= and >= a later record wins a
     * tie, and with no records at all an empty VoiceRxStatistics is returned.
     */
    public VoiceRxStatistics getBestVoiceStats() {
        VoiceRxStatistics best = new VoiceRxStatistics();
        VoiceRxStatistics worst = new VoiceRxStatistics();
        synchronized (statsLock) {
            int totalGapPacket = 0;
            int totalNormalPacket = 0;
            int totalPlcPacket = 0;
            int lowFreezeRate = Integer.MAX_VALUE;
            int highFreezeRate = 0;
            for (int i = 0; i < voiceRxStats.size(); i++) {
                VoiceRxStatistics info = voiceRxStats.valueAt(i);
                if (info.freezeSessionRate <= lowFreezeRate) {
                    lowFreezeRate = info.freezeSessionRate;
                    best = info;
                }
                if (info.freezeSessionRate >= highFreezeRate) {
                    highFreezeRate = info.freezeSessionRate;
                    worst = info;
                }
                totalGapPacket += info.gapPacketCount;
                totalNormalPacket += info.normalPacketCount;
                totalPlcPacket += info.plcPacketCount;
            }
            // Live users' totals plus the departed users' totals give the whole session's audio
            // packet counts.
            int totalAudioPacket = totalNormalPacket + totalGapPacket + totalPlcPacket;
            if (audioSessionStats != null) {
                totalAudioPacket += audioSessionStats.audioTotalPacket;
                totalGapPacket += audioSessionStats.audioGapPacket;
            }
            // The departed best only replaces the live pick when its freeze rate is not higher
            // than the lowest live rate.
            if (bestVoiceStats != null && bestVoiceStats.freezeSessionRate <= lowFreezeRate) {
                best = bestVoiceStats;
            }
            if (worstVoiceStats != null && worstVoiceStats.freezeSessionRate >= highFreezeRate) {
                worst = worstVoiceStats;
            }
            // Also refreshes sessionStats as a side effect, so the next reported fork carries
            // these totals.
            sessionStats.audioFreeze = totalAudioPacket != 0 ? totalGapPacket * 100 / totalAudioPacket : 0;
            sessionStats.rxBytes = statsHub.getRxBytes();
            sessionStats.txBytes = statsHub.getTxBytes();
            sessionStats.audioGapPacket = totalGapPacket;
            sessionStats.audioTotalPacket = totalAudioPacket;
            sessionStats.sessionDuration = sessionDuration();
            Trace.i("StatisticsMonitor", "best " + best.toString());
            Trace.i("StatisticsMonitor", "worst " + worst.toString());
            Trace.i("StatisticsMonitor", sessionStats.toString());

            return best;
        }
    }

    /**
     * Copies the hub's current rates and the CPU and memory figures sampled by tick() into the
     * session snapshot.
     */
    private void fillSessionStats() {
        sessionStats.rxAudioPacketsPerSecond = statsHub.getRxAudioStats().getPacketsPerSecond();
        sessionStats.txAudioPacketsPerSecond = statsHub.getTxAudioStats().getPacketsPerSecond();
        sessionStats.txAudioEncodedBitrate = statsHub.getTxAudioStats().getEncodedBitrate();
        sessionStats.txAudioSentBitrate = statsHub.getTxAudioSentBitrate();
        sessionStats.rxVideoPacketsPerSecond = statsHub.getRxVideoStats().getPacketsPerSecond();
        sessionStats.simulcastVideos = statsHub.getSimulcastVideos();
        sessionStats.sysCpuRate = cpuMonitor.getTotalCpuUsage();
        sessionStats.appCpuRate = cpuMonitor.getAppCpuUsage();
        sessionStats.appCpuFreq = cpuMonitor.getCpuFreq();
        sessionStats.sysMemoryAvailable = memoryMonitor.getAvailableMemoryMb();
        sessionStats.appMemoryUse = memoryMonitor.getAppMemoryMb();
    }

    /**
     * Turns cumulative received and decoded packet counts into per-period deltas against the
     * stored record.
     */
    private void collectVideoRaw(long uid) {
        ReceiveStats rawStat = callback.getVideoRawStats(uid);
        if (rawStat != null) {
            long receivedPacketCount = rawStat.receivedPackets;
            long decodedPacketCount = rawStat.decodedPackets;
            synchronized (statsLock) {
                VideoRxStatistics stat = videoRxStats.get(uid);
                // Counters for a uid that has no record, because it has not joined or its record
                // was removed, are dropped.
                if (stat == null) {
                    videoRxStats.remove(uid);
                    Trace.w("StatisticsMonitor", "collect video raw stats error, stat is null");
                    return;
                }
                // Clamped at 0 so a counter that restarts below the stored value gives an empty
                // period instead of a negative one.
                long receivePacketCountPeriod = Math.max(receivedPacketCount - stat.receivePacketCount, 0L);
                long decodePacketCountPeriod = Math.max(decodedPacketCount - stat.decodedPacketCount, 0L);
                // The cumulative values are stored so the next sample can take its delta from
                // them.
                stat.receivePacketCount = (int) receivedPacketCount;
                stat.decodedPacketCount = (int) decodedPacketCount;
                stat.receivePacketCountPeriod = (int) receivePacketCountPeriod;
                stat.decodedPacketCountPeriod = (int) decodePacketCountPeriod;
                videoRxStats.put(uid, stat);
            }
        }
    }

    /**
     * Same delta scheme as collectVideoRaw for the audio counters; the raw object is recycled on
     * both paths once its values are read.
     */
    private void collectVoiceRaw(long uid) {
        AudioRxInfo rawStat = callback.getAudioRxInfo(uid);
        if (rawStat != null) {
            int gapPacketCount = (int) rawStat.getGapPacketCount();
            int oodPacketCount = (int) rawStat.getOutdataPacketCount();
            int normalPacketCount = (int) rawStat.getNormalPacketCount();
            int plcPacketCount = (int) rawStat.getPlcPacketCount();
            int freezeRate = (int) rawStat.getFreezeSessionRate();
            // Values are read outside the lock so the callback's work is not done while holding
            // statsLock.
            int stuckIntervalMs = (int) rawStat.getStuckTimeInterval();

            synchronized (statsLock) {
                VoiceRxStatistics stat = voiceRxStats.get(uid);
                if (stat == null) {
                    voiceRxStats.remove(uid);
                    rawStat.recycle();
                    Trace.w("StatisticsMonitor", "collect voice raw stats error, stat is null");
                    return;
                }
                // Example: stored gap count 10, new reading 14 gives a gap period of 4.
                int gapPacketCountPeriod = Math.max(gapPacketCount - stat.gapPacketCount, 0);
                int oodPacketCountPeriod = Math.max(oodPacketCount - stat.outOfDatePacketCount, 0);
                int normalPacketCountPeriod = Math.max(normalPacketCount - stat.normalPacketCount, 0);
                int plcPacketCountPeriod = Math.max(plcPacketCount - stat.plcPacketCount, 0);
                int packetCountPeriod = gapPacketCountPeriod + normalPacketCountPeriod + plcPacketCountPeriod;
                // Freeze percentage of this period only: 4 gap packets out of 200 gives 2; the
                // cumulative rate comes from the raw object instead.
                int freezeRatePeriod = packetCountPeriod > 0 ? gapPacketCountPeriod * 100 / packetCountPeriod : 0;
                stat.gapPacketCount = gapPacketCount;
                stat.normalPacketCount = normalPacketCount;
                stat.plcPacketCount = plcPacketCount;
                stat.outOfDatePacketCount = oodPacketCount;
                stat.freezeSessionRate = freezeRate;
                stat.gapPacketCountPeriod = gapPacketCountPeriod;
                stat.normalPacketCountPeriod = normalPacketCountPeriod;
                stat.plcPacketCountPeriod = plcPacketCountPeriod;
                stat.outOfDatePacketCountPeriod = oodPacketCountPeriod;
                stat.freezeSessionRatePeriod = freezeRatePeriod;
                stat.stuckTimeInterval = stuckIntervalMs;
                // Refreshed on each sample, so it is current even before buildRtcStats sets it one
                // last time.
                stat.sessionDuration = SystemClock.elapsedRealtime() - stat.joinedTimestamp;

                // ext
                stat.jbFramelistSize = (int) rawStat.getJbFrameListSize();
                stat.jbFramelistEffSize = (int) rawStat.getJbFrameListEffSize();
                stat.jbFramelistEffSize95 = (int) rawStat.getJbFrameListEffSize95();
                stat.jbLoss400 = (int) rawStat.getJbLoss400();
                stat.jbEffLevel = (int) rawStat.getJbEffLevel();
                stat.jbNormal = (int) rawStat.getJbNormal();
                stat.jbPlc = (int) rawStat.getJbPlc();
                stat.jbBlank = (int) rawStat.getJbBlank();
                stat.jbCng = (int) rawStat.getJbCng();
                stat.jbFec = (int) rawStat.getJbFec();
                stat.jbMiss = (int) rawStat.getJbMiss();
                stat.jbDelay = (int) rawStat.getJbBufferDelay();
                stat.jbPutInPktNum = rawStat.getJbPutInPktNum();

                // Puts back the same object, which is already stored under this uid.
                voiceRxStats.put(uid, stat);
            }
            rawStat.recycle();
        }
    }

    /**
     * Copies the raw A/V-sync values into the per-user record kept since join, then recycles the
     * raw object.
     */
    private void collectAvSyncRaw(long uid) {
        AVSyncStat rawStat = callback.getAvSyncStat(uid);
        if (rawStat != null) {
            synchronized (statsLock) {
                AVSyncStat stat = avSyncStats.get(uid);
                if (stat == null) {
                    avSyncStats.remove(uid);
                    rawStat.recycle();
                    Trace.w("StatisticsMonitor", "collect video raw stats error, avStat is null");
                    return;
                }
                stat.copyFrom(rawStat);
                avSyncStats.put(uid, stat);
            }
            rawStat.recycle();
        }
    }

    /**
     * Only the hub and traffic counters are reset; the per-user records survive until stop()
     * clears them.
     */
    private void resetStats() {
        statsHub.reset();
        trafficMonitor.reset();
    }


    /**
     * Runs on the handler thread inside the statsLock held by sampleStats; tickCount paces the
     * traffic monitor's logging.
     */
    void tick() {
        ++MonitorCounter.tickCount;
        sampleCpu();
        memoryMonitor.sample();
        systemLoad.report(cpuMonitor.getTotalCpuUsage(), memoryMonitor.getAppMemoryMb(), memoryMonitor.getAvailableMemoryMb());
        trafficMonitor.updateTraffic();

        // 根据情况决定是否上报
        if (statsHub.shouldReport()) {
            // The report is built before advanceReportPoint, so the payload still carries the
            // uploadState in effect before this report.
            reportStats();
            advanceReportPoint();
        }
    }

    private void sampleCpu() {
        cpuMonitor.sample();
        statsHub.getListener().onCpuRates((float) cpuMonitor.getTotalCpuUsage(), (float) cpuMonitor.getAppCpuUsage());
    }

    /**
     * Moves uploadState from 2 to 3 and starts a new report period for every subscription model.
     */
    private void advanceReportPoint() {
        uploadState.compareAndSet(2, 3);
        int size = videoSubscribeModels.size();
        for (int i = 0; i < size; ++i) {
            videoSubscribeModels.valueAt(i).nextReportPoint();
        }
    }

    /**
     * Any exception while building the JSON resets the hub and traffic counters and skips this
     * upload.
     */
    private void reportStats() {
        try {
            JSONObject json = new JSONObject();
            for (StatsReportItem reporter : reporters) {
                reporter.appendTo(json);
            }
            padSamples(json);
            String content = json.toString();
            if (StringUtils.isNotEmpty(content)) {
                uploadAsync(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resetStats();
        }
    }

    /**
     * Makes each per-sample array hold exactly "samples" entries; nothing is done when that key is
     * missing or 0.
     */
    private void padSamples(JSONObject content) {
        int samples = content.optInt("samples");
        if (samples == 0) {
            return;
        }
        // 不足samples数量 填入空数据
        JSONObject rx = (JSONObject) content.opt("rx");
        if (rx != null) {
            try {
                JSONArray jsonArray = (JSONArray) rx.opt("video");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    // Shorter arrays are front-padded: with samples 5 and 3 entries, two empty
                    // objects come first and the entries keep their order at the end; a longer
                    // array is rebuilt unchanged.
                    if (len != samples) {
                        JSONArray newArray = new JSONArray();
                        for (int i = 0; i < samples - len; ++i) {
                            newArray.put(new JSONObject());
                        }
                        for (int i = 0; i < len; ++i) {
                            newArray.put(jsonArray.get(i));
                        }
                        rx.put("video", newArray);
                    }
                    // Logs the length from before padding.
                    Log.d("StatisticsMonitor", "video array  len = " + jsonArray.length() + " , samples = " + samples);
                }
                jsonArray = (JSONArray) rx.opt("audio");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    if (len != samples) {
                        JSONArray newArray = new JSONArray();
                        for (int i = 0; i < samples - len; ++i) {
                            newArray.put(new JSONObject());
                        }
                        for (int i = 0; i < len; ++i) {
                            newArray.put(jsonArray.get(i));
                        }
                        rx.put("audio", newArray);
                    }
                    Log.d("StatisticsMonitor", "audio array  len = " + jsonArray.length() + " , samples = " + samples);
                }
                jsonArray = (JSONArray) rx.opt("net");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    if (len != samples) {
                        JSONArray newArray = new JSONArray();
                        for (int i = 0; i < samples - len; ++i) {
                            newArray.put(new JSONObject());
                        }
                        for (int i = 0; i < len; ++i) {
                            newArray.put(jsonArray.get(i));
                        }
                        rx.put("net", newArray);
                    }
                    Log.d("StatisticsMonitor", "net array  len = " + jsonArray.length() + " , samples = " + samples);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The same front-padding for the top-level publish-video array.
            JSONArray pubVideoJsonArray = (JSONArray) content.opt("multi_pub_video");
            if (pubVideoJsonArray != null) {
                try {
                    int len = pubVideoJsonArray.length();
                    if (len != samples) {
                        JSONArray newArray = new JSONArray();
                        for (int i = 0; i < samples - len; ++i) {
                            newArray.put(new JSONObject());
                        }
                        for (int i = 0; i < len; ++i) {
                            newArray.put(pubVideoJsonArray.get(i));
                        }
                        content.put("multi_pub_video", newArray);
                    }
                    Log.d("StatisticsMonitor", "pub video array  len = " + pubVideoJsonArray.length() + " , samples = " + samples);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // This check sits inside the rx branch, so tx keys are only removed when the payload
            // also has an rx object.
            if (uploadState.get() == 3) {
                // 移除不再上报的tx属性
                JSONObject txJsonObject = (JSONObject) content.opt("tx");
                if (txJsonObject != null) {
                    for (String k : ignoredTxKeys) {
                        txJsonObject.remove(k);
                    }
                }
            }
        }
    }

    /**
     * Posting runs on the shared upload thread so that the network call does not hold up the
     * monitor's handler thread.
     */
    private void uploadAsync(String jsonStr) {
        ThreadUtils.runOnThread(SharedMiscThread.getUploadThread().getHandler(), () -> postJson(jsonStr));
    }

    /**
     * A failed post is only logged, and the data in it is not sent again.
     */
    private void postJson(String jsonStr) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=utf-8");
            headers.put("Content-Encoding", "gzip");
            HttpStack.HttpStackResponse response = HttpStack.doPost(uploadUrl, headers, jsonStr.getBytes("UTF-8"), 10000);
            Trace.i("StatisticsMonitor", "upload res:" + (response == null ? "null" : response.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public StatsHub getStatsHub() {
        return statsHub;
    }

    /**
     * The engine side of the monitor: it supplies uids, raw per-user counters and listeners, and
     * receives session snapshots.
     */
    public interface MonitorCallback {
        boolean isSampling();

        /**
         * Writes video uids into the array and returns how many were written.
         */
        int fillVideoUids(long[] uids);

        ReceiveStats getVideoRawStats(long uid);

        AudioRxInfo getAudioRxInfo(long uid);

        AVSyncStat getAvSyncStat(long uid);

        /**
         * Called with filterVideoActive set to true when sampling, so raw stats are collected for
         * those uids only.
         */
        void forEachVideoUid(UidConsumer usrConsumer, boolean filterVideoActive);

        void addCollectorListener(StatsCollector.CollectorListener collectorListener);

        void addStatsHubListener(StatsHub.StatsHubListener sessionListener);

        boolean hasPendingSession();

        void reportSession(SessionStats sessionStats);

        HashSet<Long> getSubscribedUids();
    }

    static {
        ignoredTxKeys.add("v_lost");
        ignoredTxKeys.add("v_cap_fps");
        ignoredTxKeys.add("real_v_res");
        ignoredTxKeys.add("set_v_kbps");
        ignoredTxKeys.add("vfkm");
    }

}
