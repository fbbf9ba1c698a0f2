/*
 * Drives NRtc through its public API against the HTTP and channel servers that NRtcTestBase sets
 * up, checking creation and disposal, permission listing, joinChannel and leaveChannel refusals,
 * parameter storage and reconnection. Each test creates the engine, joins with join(), which waits
 * for onJoinedChannel and returns the channel id, and passes that id to ShadowNEMediaEngine to
 * make other users join or leave, or to drop the connection. Asynchronous results are read with
 * await, which pumps the main looper until the named callback or condition shows up.
 */
package com.netease.nrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.HttpStandIn;
import standin.RtcServerStandIn;
import standin.ShadowNEMediaEngine;

@RunWith(RobolectricTestRunner.class)
public class NRtcTest extends NRtcTestBase {
    @Test
    public void createsReportsVersionAndDisposes() throws Exception {
        assertTrue(create() instanceof NRtcEx);
        NRtcVersion version = NRtc.version();
        assertNotNull(version.versionName);
        // No channel has been joined yet; after a join the same call returns 2, as the token test
        // below checks.
        assertEquals(0, rtc.getConnectStatus());
        assertEquals(0, rtc.dispose());
        // Cleared so that tearDown does not dispose the engine a second time.
        rtc = null;
    }

    @Test
    public void deprecatedCreateJoinsThroughTheGivenServers() throws Exception {
        // This overload takes the NRtcServerAddresses directly instead of wrapping them in an
        // EngineConfig, and still has to reach onJoinedChannel through those servers.
        rtc = NRtc.create(RuntimeEnvironment.getApplication(), APP_KEY, null, addresses(), callback());
        join("deprecated", null, 7);
    }

    @Test
    public void checkPermissionListsWhatIsNotGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // Only these two are granted, so the returned list names CAMERA and leaves out both
        // granted ones.
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.RECORD_AUDIO");
        List<String> missing = NRtc.checkPermission(app);
        assertTrue(missing.contains("android.permission.CAMERA"));
        assertFalse(missing.contains("android.permission.INTERNET"));
        assertFalse(missing.contains("android.permission.RECORD_AUDIO"));
    }

    @Test
    public void refusesAnEmptyNameAZeroUidAndASecondJoin() throws Exception {
        create();
        // An empty channel name and a zero uid are both refused at call time with -400, before
        // anything is sent.
        assertEquals(-400, rtc.joinChannel("", null, 1));
        assertEquals(-400, rtc.joinChannel("room", null, 0));
        assertEquals(0, rtc.joinChannel("room-c", null, 2));
        // The first join to room-c was accepted, so a second join for the same channel and uid
        // returns -500.
        assertEquals(-500, rtc.joinChannel("room-c", null, 2));
    }

    @Test
    public void aRefusedChecksumIsAnErrorAtTheChannelInfoStage() throws Exception {
        create();
        // The call itself succeeds; the refusal of the checksum only arrives later, through
        // onError.
        assertEquals(0, rtc.joinChannel("room-d", "not-the-token", 3));
        Object[] error = await("onError");
        assertEquals(1, error[1]);
        assertEquals(417, error[2]);
    }

    @Test
    public void reportsOtherUsersJoiningAndLeaving() throws Exception {
        create();
        long cid = join("room-e", null, 4);
        ShadowNEMediaEngine.userJoins(cid, 40);
        // The uid comes back boxed as a Long, so the expected value must be 40L.
        assertEquals(40L, await("onUserJoined")[1]);
        ShadowNEMediaEngine.userLeaves(cid, 40, 0);
        Object[] left = await("onUserLeft");
        assertEquals(40L, left[1]);
        // onUserLeft carries the leaving user's RtcStats as its second argument, tagged with that
        // user's uid.
        assertEquals(40L, ((RtcStats) left[2]).uid);
    }

    @Test
    public void joinsLeavesWithSessionStatsAndJoinsAgainWithAToken() throws Exception {
        create();
        long cid = join("room-f", null, 5);
        // The engine holds a config for uid 5 while joined; after onLeftChannel it is gone, so
        // leaving releases it.
        assertNotNull(ShadowNEMediaEngine.configOf(cid, 5));
        assertEquals(0, rtc.leaveChannel());
        SessionStats stats = (SessionStats) await("onLeftChannel")[1];
        assertTrue(stats.isSessionStopped());
        assertEquals(null, ShadowNEMediaEngine.configOf(cid, 5));
        // Once the channel has been left, a second leave has nothing to leave and returns -500.
        assertEquals(-500, rtc.leaveChannel());
        // Rejoining the same room and uid with a token from the server must reach onJoinedChannel
        // just like the tokenless join.
        join("room-f", server.tokenFor(APP_KEY, "room-f", 5), 5);
        assertEquals(2, rtc.getConnectStatus());
    }

    @Test
    public void keepsItsOwnAndTheEngineParameters() throws Exception {
        create();
        NRtcParameters parameters = new NRtcParameters();
        parameters.set(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
        parameters.set(NRtcParameters.KEY_SESSION_LIVE_MODE, true);
        parameters.set(NRtcParameters.KEY_SERVER_AUDIO_RECORD, true);
        rtc.setParameters(parameters);
        RtcParameters raw = new RtcParameters();
        raw.setInteger("key_video_quality", 3);
        NRtcParameters engineParameters = new NRtcParameters();
        engineParameters.setRawParameters(raw);
        // A second setParameters call that carries only raw engine keys must not wipe the session
        // keys set by the first call.
        rtc.setParameters(engineParameters);

        assertEquals(Boolean.TRUE, rtc.getParameter(NRtcParameters.KEY_SESSION_MULTI_MODE));
        assertEquals(3, rtc.getParameters(null).getRawParameters().getObject("key_video_quality"));

        long cid = join("room-g", null, 6);
        HttpStandIn.Request request = http.received(RtcServerStandIn.CHANNEL_PATH).get(0);
        // The multi and live session flags show up in the channel request as the mode and live
        // query parameters.
        assertEquals("2", request.param("mode"));
        assertEquals("1", request.param("live"));
        assertTrue(ShadowNEMediaEngine.configOf(cid, 6).isSupportAudioRecord());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAKeyTheEngineDoesNotKnow() throws Exception {
        create();
        RtcParameters raw = new RtcParameters();
        raw.setInteger("key_no_such_thing", 1);
        NRtcParameters parameters = new NRtcParameters();
        parameters.setRawParameters(raw);
        // An unknown raw key makes setParameters throw instead of being ignored.
        rtc.setParameters(parameters);
    }

    @Test
    public void reconnectsWithTheServersOfTheRejoinServer() throws Exception {
        create();
        long cid = join("room-h", null, 8);
        String firstTurn = ShadowNEMediaEngine.configOf(cid, 8).getTurnIp();
        // Dropping the connection makes the SDK ask the rejoin server again; the test expects the
        // new config to carry that server's turn address.
        ShadowNEMediaEngine.dropConnection(cid, 1);
        // Returns null while the config is missing or still has the old turn address, so await
        // keeps polling until the reconnect has installed a new one.
        String turn = await(() -> {
            NEMediaEngineConfig config = ShadowNEMediaEngine.configOf(cid, 8);
            return config != null && !config.getTurnIp().equals(firstTurn) ? config.getTurnIp() : null;
        });
        assertEquals(RtcServerStandIn.rejoinTurn(cid), turn);
        assertNotEquals(firstTurn, turn);
        assertEquals("8", http.received(RtcServerStandIn.REJOIN_PATH).get(0).param("uid"));
    }

    @Test
    public void aFailingRejoinServerLeavesTheRoomThreadWorking() throws Exception {
        // Every request to this path is answered with HTTP 503, so the rejoin lookup after the
        // drop fails.
        http.route("/no-rejoin", request -> new HttpStandIn.Response(503, ""));
        NRtcServerAddresses addresses = addresses();
        addresses.reLoginConfigServer = http.url("/no-rejoin");
        rtc = NRtc.create(RuntimeEnvironment.getApplication(), APP_KEY, null,
                new EngineConfig.Builder().serverAddresses(addresses).build(), callback());
        long cid = join("room-i", null, 9);
        ShadowNEMediaEngine.dropConnection(cid, 1);
        // Waits only until the failing rejoin server has been asked at least once.
        await(() -> http.received("/no-rejoin").isEmpty() ? null : true);
        // Leaving, and then joining another room with the same uid, must still work after the
        // failed rejoin.
        assertEquals(0, rtc.leaveChannel());
        await("onLeftChannel");
        join("room-j", null, 9);
    }
}
