/*
 * Tests the one-to-one call API, with alice as caller or callee and bob's side driven through the
 * server's RTS service. It covers outgoing calls that are accepted, rejected or left unanswered,
 * and incoming calls that are accepted, refused or answered elsewhere. It also covers data and
 * control messages in both directions, the audio tunnel's settings, and hang-up and kick-out. The
 * helpers start, startAgreed and incoming bring a session to a known state and store the call's
 * channel id in a field, which the peer calls and aliceInTunnel then use. The commands the client
 * sends are checked by unpacking their bodies from what the server received under each RTS command
 * id.
 */
package com.netease.nimlib.rts;

import static com.netease.nimlib.NimTestSupport.await;
import static com.netease.nimlib.rts.RtsTestSupport.idleFor;
import static com.netease.nimlib.rts.service.impl.RTSServiceImpl.CMD_ACK;
import static com.netease.nimlib.rts.service.impl.RTSServiceImpl.CMD_CLOSE;
import static com.netease.nimlib.rts.service.impl.RTSServiceImpl.CMD_CONTROL;
import static com.netease.nimlib.rts.service.impl.RTSServiceImpl.CMD_KEEP_CALLING;
import static com.netease.nimlib.rts.service.impl.RTSServiceImpl.SERVICE_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.NimTestSupport;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.rts.RtsTestSupport.Result;
import com.netease.nimlib.rts.RtsTestSupport.States;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.rts.RTSManager;
import com.netease.nimlib.sdk.rts.constant.RTSEventType;
import com.netease.nimlib.sdk.rts.constant.RTSTimeOutEvent;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;
import com.netease.nimlib.sdk.rts.model.RTSCalleeAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSData;
import com.netease.nimlib.sdk.rts.model.RTSOnlineAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSOptions;
import com.netease.nimlib.sdk.rts.model.RTSTunData;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.yunxin.report.sdk.ReportComponent;
import com.netease.yunxin.report.sdk.ReportManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.HttpStandIn;
import standin.ReportServerStandIn;
import standin.ShadowNEMediaEngine;
import standin.im.RtsStandIn;
import standin.rts.RtsTunnelStandIn;

@RunWith(RobolectricTestRunner.class)
public class RTSManagerTest extends RtsTestSupport {
    private RTSManager manager;
    /**
     * JUnit makes a new instance for each test, so these collections start empty in every test.
     */
    private final States states = new States();
    private final List<RTSCalleeAckEvent> acks = new CopyOnWriteArrayList<>();
    private final List<RTSData> incoming = new CopyOnWriteArrayList<>();
    /**
     * The same observer object must be passed to the unregistering call in tearDown, so it is kept
     * in a field.
     */
    private final Observer<RTSData> incomingObserver = incoming::add;
    /**
     * Set by start from the server's reply. The peer actions and aliceInTunnel read it.
     */
    private long channel;

    @Before
    public void setUp() {
        manager = RTSManager.getInstance();
        manager.observeIncomingSession(incomingObserver, true);
    }

    @After
    public void tearDown() {
        manager.observeIncomingSession(incomingObserver, false);
    }

    /** alice calls bob; returns the session's id once the server has it. */
    private String start(RTSTunnelType type) throws Exception {
        Result<RTSData> started = new Result<>();
        // start returns the local id at once, before the server replies. The observers are
        // therefore registered before the wait and catch the call's setup events. The audio-record
        // option shows up later in the audio test's engine config.
        String id = manager.start("bob", List.of(type), new RTSOptions().setRecordAudioTun(true), null, started);
        manager.observeChannelState(id, states, true);
        manager.observeCalleeAckNotification(id, acks::add, true);
        await(() -> started.done);
        channel = started.value.getChannelId();
        return id;
    }

    /** alice calls bob, who accepts; both are in the data tunnel. */
    private String startAgreed() throws Exception {
        String id = start(RTSTunnelType.DATA);
        // bob accepting drives the tunnel. His join event means both sides are in the data tunnel.
        rts.peerAnswer(channel, "bob", true);
        await(() -> states.events.contains("join:DATA:bob"));
        return id;
    }

    /** bob calls alice; returns the incoming session's id. */
    private String incoming() throws Exception {
        // bob's call carries "hello" as its extra and the DATA tunnel type. The observer
        // registered in setUp receives it.
        rts.peerStart("bob", "alice", "hello", RTSTunnelType.DATA.getValue());
        await(() -> !incoming.isEmpty());
        return incoming.get(0).getLocalSessionId();
    }

    private boolean aliceInTunnel() {
        // True while the tunnel for the current channel lists alice's uid. Waiting for false
        // confirms that she has left.
        return RtsTunnelStandIn.get().isIn(channel, server.uidOf("alice"));
    }

    @Test
    public void acceptedCallEstablishesTheDataTunnelAndCloseHangsUp() throws Exception {
        States second = new States();
        String id = start(RTSTunnelType.DATA);
        // A second observer on the same session must get exactly the same event sequence as the
        // first.
        manager.observeChannelState(id, second, true);
        rts.peerAnswer(channel, "bob", true);
        await(() -> states.events.contains("join:DATA:bob"));
        assertEquals(RTSEventType.CALLEE_ACK_AGREE, acks.get(0).getEvent());
        assertTrue(acks.get(0).isTunReady());
        // The exact order is the connect result with code 200, then established, then bob's join.
        assertEquals(List.of("connect:DATA:200", "established:DATA", "join:DATA:bob"), states.events);
        assertEquals(states.events, second.events);

        Result<Void> closed = new Result<>();
        assertTrue(manager.close(id, closed));
        await(() -> closed.done);
        assertEquals(200, closed.code);
        // The close command's body starts with the channel id.
        assertEquals(channel, server.received(SERVICE_ID, CMD_CLOSE).get(0).body().popLong());
        await(() -> !aliceInTunnel());
    }

    @Test
    public void startToAnAccountTheServerLacksFailsAndLeavesTheSdkFree() throws Exception {
        Result<RTSData> started = new Result<>();
        manager.start("nobody-here", List.of(RTSTunnelType.AUDIO), new RTSOptions(), null, started);
        await(() -> started.done);
        assertEquals(RtsStandIn.NOT_FOUND, started.code);
        // A later call still starts and closes, so the failed start left no session holding the
        // SDK.
        assertTrue(manager.close(start(RTSTunnelType.AUDIO), null));
    }

    @Test
    public void rejectedCallCloses() throws Exception {
        String id = start(RTSTunnelType.DATA);
        rts.peerAnswer(channel, "bob", false);
        await(() -> !acks.isEmpty());
        assertEquals(RTSEventType.CALLEE_ACK_REJECT, acks.get(0).getEvent());
        // bob's rejection already ended the session, so there is nothing left to close.
        assertFalse(manager.close(id, null));
    }

    @Test
    public void dataAndControlCommandsGoBothWays() throws Exception {
        String id = startAgreed();
        List<RTSTunData> received = new CopyOnWriteArrayList<>();
        manager.observeReceiveData(id, received::add, true);
        // The last argument is the byte count to send: the six bytes of "stroke".
        assertTrue(manager.sendData(new RTSTunData(id, "bob", "stroke".getBytes(), 6)));
        await(() -> !rts.peerReceived(channel, "bob").isEmpty());
        assertEquals("stroke", new String(rts.peerReceived(channel, "bob").get(0)));
        rts.peerSend(channel, "bob", "erase".getBytes());
        await(() -> !received.isEmpty());
        assertEquals("bob", received.get(0).getAccount());
        assertEquals("erase", new String(received.get(0).getData(), 0, received.get(0).getLength()));

        List<RTSControlEvent> controls = new CopyOnWriteArrayList<>();
        manager.observeControlNotification(id, controls::add, true);
        Result<Void> sent = new Result<>();
        manager.sendControlCommand(id, "undo", sent);
        await(() -> sent.done);
        // The control body holds the channel id, an int that this test skips, and then the command
        // text.
        Unpack control = server.received(SERVICE_ID, CMD_CONTROL).get(0).body();
        assertEquals(channel, control.popLong());
        control.popInt();
        assertEquals("undo", control.popString());
        rts.peerControl(channel, "bob", "redo");
        await(() -> !controls.isEmpty());
        assertEquals("redo", controls.get(0).getCommandInfo());
        manager.close(id, null);
    }

    @Test
    public void incomingSessionAcceptedStartsTheTunnel() throws Exception {
        String id = incoming();
        RTSData data = incoming.get(0);
        assertEquals("bob", data.getAccount());
        assertEquals("hello", data.getExtra());
        manager.observeChannelState(id, states, true);
        Result<Boolean> accepted = new Result<>();
        assertTrue(manager.accept(id, null, accepted));
        await(() -> states.events.contains("join:DATA:bob"));
        assertTrue(accepted.value);
        // The ack body holds the channel id, the caller's account and 1 for accept. The refusal
        // test reads 0 in the same place.
        Unpack ack = server.received(SERVICE_ID, CMD_ACK).get(0).body();
        assertEquals(data.getChannelId(), ack.popLong());
        assertEquals("bob", ack.popString());
        assertEquals(1, ack.popInt());
        manager.close(id, null);
        await(() -> !server.received(SERVICE_ID, CMD_CLOSE).isEmpty());
    }

    @Test
    public void closingAnUnansweredIncomingSessionRejectsIt() throws Exception {
        String id = incoming();
        Result<Void> closed = new Result<>();
        manager.close(id, closed);
        await(() -> closed.done);
        // Closing an incoming call that was never answered sends an ack with 0 and no close
        // command.
        Unpack ack = server.received(SERVICE_ID, CMD_ACK).get(0).body();
        ack.popLong();
        ack.popString();
        assertEquals(0, ack.popInt());
        assertTrue(server.received(SERVICE_ID, CMD_CLOSE).isEmpty());
    }

    @Test
    public void unansweredSessionsTimeOut() throws Exception {
        List<RTSTimeOutEvent> timeouts = new CopyOnWriteArrayList<>();
        String outgoing = start(RTSTunnelType.DATA);
        manager.observeTimeoutNotification(outgoing, timeouts::add, true);
        // After 5 s of looper time a keep-calling command has gone out. 35 s more brings the total
        // to 40 s unanswered, which gives exactly one outgoing timeout and then a close sent to
        // the server.
        idleFor(5000);
        await(() -> !server.received(SERVICE_ID, CMD_KEEP_CALLING).isEmpty());
        idleFor(35000);
        assertEquals(List.of(RTSTimeOutEvent.OUTGOING_TIMEOUT), timeouts);
        await(() -> !server.received(SERVICE_ID, CMD_CLOSE).isEmpty());

        String incomingId = incoming();
        manager.observeTimeoutNotification(incomingId, timeouts::add, true);
        // The list still holds the outgoing timeout at index 0, so the incoming one is read at
        // index 1. The timeout ends the session, and close then returns false.
        idleFor(40000);
        assertEquals(RTSTimeOutEvent.INCOMING_TIMEOUT, timeouts.get(1));
        assertFalse(manager.close(incomingId, null));
    }

    @Test
    public void aCallerHangingUpOnStartSuccessGetsNoTimeout() throws Exception {
        List<RTSTimeOutEvent> timeouts = new CopyOnWriteArrayList<>();
        String[] id = new String[1];
        // The one-element array lets the anonymous callback read the id that start's return fills
        // in, so it can close that session on success.
        id[0] = manager.start("bob", List.of(RTSTunnelType.DATA), new RTSOptions(), null, new Result<RTSData>() {
            @Override
            public void onSuccess(RTSData result) {
                manager.close(id[0], null);
            }
        });
        manager.observeTimeoutNotification(id[0], timeouts::add, true);
        await(() -> !server.received(SERVICE_ID, CMD_CLOSE).isEmpty());
        // 40 s of looper time passes with no timeout. Closing inside the success callback
        // therefore also ends the call's timer.
        idleFor(40000);
        assertTrue(timeouts.isEmpty());
    }

    @Test
    public void peerHangUpClosesTheSession() throws Exception {
        String id = startAgreed();
        List<RTSCommonEvent> hangUps = new CopyOnWriteArrayList<>();
        manager.observeHangUpNotification(id, hangUps::add, true);
        rts.peerHangUp(channel, "bob");
        await(() -> !hangUps.isEmpty());
        assertEquals(RTSEventType.PEER_HANG_UP, hangUps.get(0).getEvent());
        assertEquals(id, hangUps.get(0).getLocalSessionId());
        // bob's hang-up ended the session on this side, so close finds nothing to close.
        assertFalse(manager.close(id, null));
    }

    @Test
    public void answerOnAnotherClientEndsTheIncomingSession() throws Exception {
        String id = incoming();
        List<RTSOnlineAckEvent> onlineAcks = new CopyOnWriteArrayList<>();
        manager.observeOnlineAckNotification(id, onlineAcks::add, true);
        // The server sends an answer from alice on this channel, as if another of her clients had
        // answered. This client gets an online-ack event and drops the session.
        rts.peerAnswer(incoming.get(0).getChannelId(), "alice", true);
        await(() -> !onlineAcks.isEmpty());
        assertEquals(RTSEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE, onlineAcks.get(0).getEvent());
        assertFalse(manager.close(id, null));
    }

    @Test
    public void muteAndSpeakerReachTheAudioTunnelOnceEstablished() throws Exception {
        // RtsSession gives the audio tunnel's engine no server addresses, so its reports go to the
        // "nrtc" report manager that is already there: one set up here on the report stand-in.
        HttpStandIn http = new HttpStandIn();
        ReportServerStandIn reports = new ReportServerStandIn(http);
        reports.serve(NimTestSupport.APP_KEY);
        ReportManager.createInstance("nrtc", new ReportComponent.Builder(RuntimeEnvironment.getApplication(),
                NimTestSupport.APP_KEY, "nrtc", IRtcEngine.versionName(), "device").server(reports.url()).build());
        String id = start(RTSTunnelType.AUDIO);
        // Mute and speaker are set before the audio tunnel exists. The speaker reads off until the
        // tunnel is established and on afterwards, so the settings are kept and applied once the
        // tunnel is up.
        manager.setMute(id, true);
        manager.setSpeaker(id, true);
        assertFalse(manager.isSpeakerOn(id));
        rts.peerAnswer(channel, "bob", true);
        await(() -> states.events.contains("established:AUDIO"));
        assertTrue(manager.isSpeakerOn(id));
        assertTrue(manager.isMuted(id));
        // alice's engine config for this channel carries the TURN address and the audio-record
        // flag set by start's options.
        NEMediaEngineConfig config = ShadowNEMediaEngine.configOf(channel, server.uidOf("alice"));
        assertEquals("127.0.0.1:3478", config.getTurnIp());
        assertTrue(config.isSupportAudioRecord());
        // bob's audio join comes through the media engine shadow. The audio-only call never
        // reports a DATA tunnel.
        ShadowNEMediaEngine.userJoins(channel, server.uidOf("bob"));
        await(() -> states.events.contains("join:AUDIO:bob"));
        assertFalse(states.events.contains("established:DATA"));
        manager.close(id, null);
        http.stop();
    }

    @Test
    public void kickOutClosesTheSession() throws Exception {
        String id = startAgreed();
        // A second login of alice kicks this client out. sendData then returns false, and alice
        // leaves the tunnel.
        server.peerLogin("alice");
        await(() -> !manager.sendData(new RTSTunData(id, null, new byte[1], 1)));
        await(() -> !aliceInTunnel());
    }
}
