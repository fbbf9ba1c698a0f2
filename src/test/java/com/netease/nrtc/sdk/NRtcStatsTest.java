/*
 * Checks the per-cycle session stats, network quality, speaker reports, event uploads and dev
 * profiling of NRtc. The shadow engine is fed packets from remote users, some of them lost. next
 * moves the main looper one two-second cycle and takes that cycle's onSessionStats, so byte, loss
 * and duration figures follow from packet counts. Uploads are read back from the base class's HTTP
 * server by path.
 */
package com.netease.nrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.profile.ProfileHolder;
import com.netease.nrtc.profile.ProfileReader;
import com.netease.nrtc.profile.ProfilesPlatformNative;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Iterator;

import standin.HttpStandIn;
import standin.ReportServerStandIn;
import standin.ShadowNEMediaEngine;
import standin.ShadowProfilesNative;

@RunWith(RobolectricTestRunner.class)
public class NRtcStatsTest extends NRtcTestBase {
    /**
     * One statistics cycle, so sessionDuration grows by 2000 ms with each next.
     */
    private static final Duration CYCLE = Duration.ofSeconds(2);

    /** n packets of 100 bytes, the first lost ones null. */
    private static byte[][] packets(int n, int lost) {
        // Example: packets(10, 2) gives 2 null entries followed by 8 arrays of 100 bytes, that is
        // 800 bytes received and 20 percent lost.
        byte[][] packets = new byte[n][];
        for (int i = lost; i < n; i++) {
            packets[i] = new byte[100];
        }
        return packets;
    }

    /** Joins, and forgets the callbacks so far (the session stats of the connection among them). */
    private long joined(String channel, long uid) throws Exception {
        create();
        long cid = join(channel, null, uid);
        // Clearing calls makes the first onSessionStats awaited come from a cycle after joining.
        calls.clear();
        return cid;
    }

    /** Lets the clock run to the next statistics cycle, and returns its session stats. */
    private SessionStats next() {
        shadowOf(Looper.getMainLooper()).idleFor(CYCLE);
        return (SessionStats) await("onSessionStats")[1];
    }

    @Test
    public void reportsSessionStatsAndNetworkQualityEveryCycle() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512L << 20 is 512 MiB, which later shows as sysMemoryAvailable 512.
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
        long cid = joined("stats-a", 11);
        ShadowNEMediaEngine.userJoins(cid, 40);
        await("onUserJoined");

        ShadowNEMediaEngine.userSendsAudioPackets(cid, 40, packets(10, 2));
        Object[] quality = await("onNetworkQuality");
        assertEquals(40L, quality[1]);
        assertEquals(2, quality[2]);
        assertEquals(20, ((NetStats) quality[3]).audioLostRate);
        SessionStats stats = next();
        // 8 of 10 packets arrived, giving 800 bytes, a freeze of 20 and one 2000 ms cycle.
        assertEquals(800, stats.rxBytes);
        assertEquals(20, stats.audioFreeze);
        assertEquals(2000, stats.sessionDuration);

        ShadowNEMediaEngine.userSendsAudioPackets(cid, 40, packets(10, 0));
        await("onNetworkQuality");
        stats = next();
        // Another 10 full packets add 1000 bytes, 1800 in all, with no freeze, after a second
        // cycle of 4000 ms total.
        assertEquals(1800, stats.rxBytes);
        assertEquals(0, stats.audioFreeze);
        assertEquals(4000, stats.sessionDuration);
        // The memory figures are queried on another thread and come with a later cycle.
        await(() -> next().sysMemoryAvailable == 512 ? true : null);
    }

    @Test
    public void thePacketRatesAndBitratesFollowWhatTheUsersSend() throws Exception {
        create();
        assertEquals(0, ((NRtcEx) rtc).setExternalAudioSource(true));
        long cid = join("stats-e", null, 16);
        ShadowNEMediaEngine.userJoins(cid, 44);
        ShadowNEMediaEngine.userJoins(cid, 45);
        await("onUserJoined");
        await("onUserJoined");
        calls.clear();
        for (int round = 1; round <= 2; round++) {
            // Per round, each user sends 50 × round packets and the loop pushes 100 × round frames
            // of 160 samples. Over one 2 s cycle, round 1 is 50 packets per second each way and
            // round 2 doubles it.
            ShadowNEMediaEngine.userSendsAudioPackets(cid, 44, packets(50 * round, 0));
            ShadowNEMediaEngine.userSendsAudioPackets(cid, 45, packets(50 * round, 0));
            for (int i = 0; i < 100 * round; i++) {
                assertEquals(0, ((NRtcEx) rtc).pushExternalAudioData(new byte[320], 16000, 1, 2, 160, false));
            }
            SessionStats stats = next();
            assertEquals(50 * round, stats.rxAudioPacketsPerSecond);
            assertEquals(50 * round, stats.txAudioPacketsPerSecond);
            // 100 pushes of 320 bytes is 32000 bytes in 2 s, which is 128 kbit/s. Round 2 gives
            // 256.
            assertEquals(128 * round, stats.txAudioSentBitrate);
            assertEquals(128 * round, stats.txAudioEncodedBitrate);
        }
    }

    @Test
    public void aSecondCallReportsOnlyItsOwnFigures() throws Exception {
        long cid = joined("stats-f", 17);
        ShadowNEMediaEngine.userJoins(cid, 46);
        await("onUserJoined");
        ShadowNEMediaEngine.userSendsAudioPackets(cid, 46, packets(10, 4));
        next();
        assertEquals(0, rtc.leaveChannel());
        // The first call lost 4 of its 10 packets.
        assertEquals(4, ((SessionStats) await("onLeftChannel")[1]).audioGapPacket);

        // Rejoining the same channel with the same uid starts a new call, whose figures must not
        // include the first call's.
        join("stats-f", null, 17);
        await("onUserJoined");
        ShadowNEMediaEngine.userSendsAudioPackets(cid, 46, packets(6, 1));
        calls.clear();
        next();
        assertEquals(0, rtc.leaveChannel());
        SessionStats stats = (SessionStats) await("onLeftChannel")[1];
        assertEquals(1, stats.audioGapPacket);
        assertEquals(6, stats.audioTotalPacket);
        // Second call only: 6 packets with 1 lost, so 5 × 100 = 500 bytes.
        assertEquals(500, stats.rxBytes);
    }

    @Test
    public void reportsTheSpeakersItHears() throws Exception {
        long cid = joined("stats-d", 15);
        RtcParameters raw = new RtcParameters();
        // Speaker reports are turned on through this raw parameter before the remote user speaks.
        raw.setBoolean("key_audio_report_speaker", true);
        NRtcParameters parameters = new NRtcParameters();
        parameters.setRawParameters(raw);
        rtc.setParameters(parameters);
        ShadowNEMediaEngine.userJoins(cid, 43);
        ByteBuffer voice = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
        while (voice.hasRemaining()) {
            voice.putShort((short) -1000);
        }
        // 16000 bytes is 8000 samples of -1000, half a second at 16 kHz.
        ShadowNEMediaEngine.userSendsAudio(cid, 43, voice.array(), 16000);

        // take consumes each report, so polling discards reports until one arrives whose [1] is 1.
        Object[] report = await(() -> {
            Object[] call = take("onReportSpeaker");
            return call != null && (int) call[1] == 1 ? call : null;
        });
        assertEquals(43L, ((long[]) report[2])[0]);
        // Samples of -1000 are reported with a level of 1000.
        assertEquals(1000, ((int[]) report[3])[0]);
        assertEquals(1000, report[4]);
    }

    @Test
    public void aLeavingUserAndTheEndOfTheSessionCarryTheirFiguresAndTheStatsAreUploaded() throws Exception {
        long cid = joined("stats-b", 12);
        ShadowNEMediaEngine.userJoins(cid, 41);
        await("onUserJoined");
        ShadowNEMediaEngine.userSendsAudioPackets(cid, 41, packets(4, 1));
        // Half a second of looper time before the user leaves gives the 500 ms duration checked
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowNEMediaEngine.userLeaves(cid, 41, 0);
        RtcStats rtcStats = (RtcStats) await("onUserLeft")[2];
        // 1 of 4 packets lost gives a freezeSessionRate of 25.
        assertEquals(25, rtcStats.freezeSessionRate);
        assertEquals(500, rtcStats.duration);

        next();
        assertEquals(0, rtc.leaveChannel());
        SessionStats stats = (SessionStats) await("onLeftChannel")[1];
        assertTrue(stats.isSessionStopped());
        assertEquals(1, stats.audioGapPacket);
        assertEquals(4, stats.audioTotalPacket);
        // The 3 packets that arrived, at 100 bytes each.
        assertEquals(300, stats.rxBytes);

        // The loop returns the first request received on /echo, or null while there is none yet.
        HttpStandIn.Request upload = await(() -> {
            for (HttpStandIn.Request request : http.received("/echo")) {
                return request;
            }
            return null;
        });
        // The upload is sent with content-encoding gzip. Its JSON carries the app key, channel id,
        // uid and one sample whose rx_bytes under "tx" is the 300 seen above.
        assertEquals("gzip", upload.headers.get("content-encoding"));
        JSONObject json = new JSONObject(upload.bodyText());
        assertEquals(APP_KEY, json.getString("appkey"));
        assertEquals(cid, json.getLong("cid"));
        assertEquals(12, json.getLong("uid"));
        assertEquals(1, json.getInt("samples"));
        assertEquals(300, json.getJSONObject("tx").getJSONArray("samples").getJSONObject(0).getLong("rx_bytes"));
    }

    @Test
    public void theEngineEventsReachTheReportServerUnderTheirNames() throws Exception {
        long cid = joined("stats-c", 13);
        // The RTT is set before traffic starts, so the quality event reported later carries 30.
        ShadowNEMediaEngine.networkRtt(30);
        ShadowNEMediaEngine.userJoins(cid, 42);
        ShadowNEMediaEngine.userSendsAudioPackets(cid, 42, packets(4, 0));
        await("onNetworkQuality");
        assertEquals(0, rtc.leaveChannel());
        await("onLeftChannel");
        rtc.dispose();
        rtc = null;

        JSONObject events = await(() -> {
            // Each report post holds an "event" object, and all of them are merged by name. A
            // later post overwrites an earlier one with the same name.
            JSONObject all = new JSONObject();
            try {
                for (HttpStandIn.Request request : http.received(ReportServerStandIn.PATH)) {
                    JSONObject event = new JSONObject(request.bodyText()).getJSONObject("event");
                    for (Iterator<String> it = event.keys(); it.hasNext(); ) {
                        String name = it.next();
                        all.put(name, event.get(name));
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // The wait ends only once a logout event has been received.
            return all.has("logout") ? all : null;
        });
        for (String name : new String[]{"deviceinfo", "login", "room", "networkStatus", "quality", "logout"}) {
            assertTrue(name, events.has(name));
        }
        JSONObject quality = events.getJSONObject("quality");
        assertEquals(30, quality.getInt("rtt"));
        assertTrue(quality.getJSONObject("tx").has("bytes"));
        // Receive figures are keyed by remote uid, here 4 audio packets from 42.
        assertEquals(4, quality.getJSONObject("rx").getJSONObject("42").getInt("a_packets"));
    }

    @Test
    public void aDevBuildProfilesTheFiguresOfTheMonitors() throws Exception {
        // Sticky battery broadcast: level 80 is read back as 0.8 and temperature 300 as 300.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        com.netease.nrtc.engine.impl.EngineConfig.devMode = true;
        // devMode and the cached ProfileHolder backend are static, so both are set here and reset
        // in finally. This builds the backend fresh in dev mode for this test only.
        ReflectionHelpers.setStaticField(ProfileHolder.class, "backend", null);
        try {
            long cid = joined("profile", 14);
            next();
            ProfileReader reader = ShadowProfilesNative.reader();
            // The session id joins the channel id and uid 14 with an underscore.
            assertEquals(cid + "_14", reader.getSessionId());
            assertTrue(reader.getSessionInfo(), reader.getSessionInfo().contains("_" + cid + "_"));
            ShadowNEMediaEngine.userJoins(cid, 47);
            ShadowNEMediaEngine.userSendsAudioPackets(cid, 47, packets(10, 3));
            await("onNetworkQuality");
            String netStatus = reader.getNetStatus();
            // After 10 packets with 3 lost from user 47, the net status string ends with ",0,3".
            assertTrue(netStatus, netStatus.endsWith(",0,3"));
            assertTrue(reader instanceof ProfilesPlatformNative);
            assertEquals(0.8f, reader.getBattery(), 1e-6f);
            assertEquals(300, reader.getTemperature());
            assertEquals(Runtime.getRuntime().availableProcessors(), reader.getCpuCoreCnt());
        } finally {
            com.netease.nrtc.engine.impl.EngineConfig.devMode = false;
            ReflectionHelpers.setStaticField(ProfileHolder.class, "backend", null);
        }
    }
}
