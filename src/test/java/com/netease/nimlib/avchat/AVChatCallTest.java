package com.netease.nimlib.avchat;

import static com.netease.nimlib.NimTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.session.MessageImpl;
import com.netease.nimlib.session.SessionCache;
import com.netease.nrtc.engine.impl.NrtcEngine;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ShadowNEMediaEngine;
import standin.im.AVChatStandIn;

public class AVChatCallTest extends AVChatTestSupport {
    /**
     * Callee acks for calls made through call(); the observer is registered before the call is
     * placed, so no ack is missed.
     */
    private final List<AVChatCalleeAckEvent> acks = new CopyOnWriteArrayList<>();

    /**
     * Enables RTC and calls bob, then checks three things: the engine joined the channel with code
     * 200, the manager's current chat id is the new one, and a record message keyed by the chat id
     * as a string is in the session cache. The message is awaited because it need not be there
     * when the call's callback fires.
     */
    private AVChatData call() throws InterruptedException {
        enableRtc();
        manager.observeCalleeAckNotification(acks::add, true);
        AVChatData chat = succeed(cb -> manager.call2("bob", AVChatType.AUDIO, null, cb));
        assertEquals(200, awaitState("onJoinedChannel")[1]);
        assertEquals(chat.getChatId(), manager.getCurrentChatId());
        await(() -> SessionCache.findMessageById(String.valueOf(chat.getChatId())) != null);
        return chat;
    }

    /**
     * Reads the call's record: the message id is the chat id as a string, its session is the peer
     * bob, and the attachment carries the state and the duration.
     */
    private static AVChatRecordAttachment message(long chatId) {
        MessageImpl message = SessionCache.findMessageById(String.valueOf(chatId));
        assertEquals("bob", message.getSessionId());
        return (AVChatRecordAttachment) message.getAttachment();
    }

    @Test
    public void acceptedCallJoinsTheChannelAndMakesBusy() throws Exception {
        AVChatData chat = call();
        // Before the callee answers, the record already says Missed.
        assertEquals(AVChatRecordState.Missed, message(chat.getChatId()).getState());
        avchat.accept(chat.getChatId());
        await(() -> !acks.isEmpty());
        assertEquals(AVChatEventType.CALLEE_ACK_AGREE, acks.get(0).getEvent());
        assertEquals("bob", awaitState("onUserJoined")[1]);
        awaitState("onCallEstablished");
        // A second call while this one is established fails with code 9; the record turns to
        // Success only later, so that state is awaited.
        assertEquals(9, fail(cb -> manager.call2("carol", AVChatType.AUDIO, null, cb)));
        await(() -> AVChatRecordDao.queryRecordByChannel(chat.getChatId()).getState() == AVChatRecordState.Success);
    }

    @Test
    public void callToAnAccountTheServerLacksFailsAndLeavesTheSdkFree() throws Exception {
        enableRtc();
        // An account unknown to the server yields 404, and the successful call to bob that follows
        // shows the failed attempt left no chat in progress.
        assertEquals(404, fail(cb -> manager.call2("nobody-here", AVChatType.AUDIO, null, cb)));
        succeed(cb -> manager.call2("bob", AVChatType.AUDIO, null, cb));
    }

    @Test
    public void rejectedCallEndsTheChat() throws Exception {
        AVChatData chat = call();
        avchat.reject(chat.getChatId());
        await(() -> !acks.isEmpty());
        assertEquals(AVChatEventType.CALLEE_ACK_REJECT, acks.get(0).getEvent());
        // By the time the reject ack is delivered, the current chat id is back to 0; the record's
        // Rejected state may come later, so it is awaited.
        assertEquals(0, manager.getCurrentChatId());
        await(() -> message(chat.getChatId()).getState() == AVChatRecordState.Rejected);
    }

    @Test
    public void peerHangingUpEndsTheCallWithItsDuration() throws Exception {
        List<AVChatCommonEvent> hangUps = new CopyOnWriteArrayList<>();
        manager.observeHangUpNotification(hangUps::add, true);
        AVChatData chat = call();
        avchat.accept(chat.getChatId());
        await(() -> AVChatRecordDao.queryRecordByChannel(chat.getChatId()).getState() == AVChatRecordState.Success);
        // This waits in real time, not looper time, so at least a second passes between the call
        // being established and the peer's hang-up; the duration check at the end relies on that.
        Thread.sleep(1100);
        avchat.hangUp(chat.getChatId(), "bob");
        await(() -> !hangUps.isEmpty());
        assertEquals("bob", hangUps.get(0).getAccount());
        assertEquals(0, manager.getCurrentChatId());
        await(() -> message(chat.getChatId()).getDuration() >= 1);
    }

    private AVChatData ring() throws InterruptedException {
        enableRtc();
        List<AVChatData> incoming = new CopyOnWriteArrayList<>();
        manager.observeIncomingCall(incoming::add, true);
        long chatId = avchat.ring("bob", "alice", AVChatType.VIDEO.getValue());
        await(() -> !incoming.isEmpty());
        AVChatData chat = incoming.get(0);
        assertEquals(chatId, chat.getChatId());
        assertEquals("bob", chat.getAccount());
        return chat;
    }

    @Test
    public void acceptedIncomingCallJoinsAndHangsUpToThePeer() throws Exception {
        AVChatData chat = ring();
        await(() -> SessionCache.findMessageById(String.valueOf(chat.getChatId())) != null);
        // An incoming call also gets a record, and it starts as Missed.
        assertEquals(AVChatRecordState.Missed, message(chat.getChatId()).getState());
        succeed(cb -> manager.accept2(chat.getChatId(), cb));
        assertEquals(200, awaitState("onJoinedChannel")[1]);
        assertEquals("bob", awaitState("onUserJoined")[1]);
        assertEquals("accepted", avchat.chat(chat.getChatId()).state);
        succeed(cb -> manager.hangUp2(chat.getChatId(), cb));
        await(() -> "ended".equals(avchat.chat(chat.getChatId()).state));
        assertEquals(0, manager.getCurrentChatId());
    }

    @Test
    public void hangingUpBeforeAcceptingRejects() throws Exception {
        AVChatData chat = ring();
        succeed(cb -> manager.hangUp2(chat.getChatId(), cb));
        await(() -> "rejected".equals(avchat.chat(chat.getChatId()).state));
        assertEquals(-1, fail(cb -> manager.accept2(chat.getChatId(), cb)));
    }

    @Test
    public void anotherClientAnsweringEndsTheIncomingCall() throws Exception {
        List<AVChatOnlineAckEvent> acks = new CopyOnWriteArrayList<>();
        manager.observeOnlineAckNotification(acks::add, true);
        AVChatData chat = ring();
        // Another of alice's clients, of client type 4, agrees to the call; the ack carries that
        // type, and this client can no longer accept.
        avchat.answerElsewhere(chat.getChatId(), true, 4);
        await(() -> !acks.isEmpty());
        assertEquals(AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE, acks.get(0).getEvent());
        assertEquals(4, acks.get(0).getClientType());
        assertEquals(-1, fail(cb -> manager.accept2(chat.getChatId(), cb)));
    }

    @Test
    public void controlCommandsAndMutesReachThePeerAndBusyEndsTheCall() throws Exception {
        List<AVChatControlEvent> controls = new CopyOnWriteArrayList<>();
        manager.observeControlNotification(controls::add, true);
        AVChatData chat = call();
        List<Integer> sent = avchat.chat(chat.getChatId()).controls;
        succeed(cb -> manager.sendControlCommand(chat.getChatId(), (byte) 5, cb));
        manager.muteLocalAudio(true);
        assertTrue(manager.isLocalAudioMuted());
        await(() -> sent.size() == 2);
        // The explicit command 5 arrives first, then 2, which muting local audio sends without
        // being asked.
        assertEquals(Arrays.asList(5, 2), sent);
        avchat.control(chat.getChatId(), "bob", 3);
        await(() -> !controls.isEmpty());
        assertEquals(3, controls.get(0).getControlCommand());
        // Control 9 from the peer arrives as a busy callee ack in the acks field that call()
        // fills, and it ends the chat.
        avchat.control(chat.getChatId(), "bob", 9);
        await(() -> !acks.isEmpty());
        assertEquals(AVChatEventType.CALLEE_ACK_BUSY, acks.get(0).getEvent());
        assertEquals(0, manager.getCurrentChatId());
    }

    @Test
    public void callerAndCalleeTimeOutWhenNobodyAnswers() throws Exception {
        List<Long> timeouts = new CopyOnWriteArrayList<>();
        manager.observeTimeoutNotification(timeouts::add, true);
        AVChatData outgoing = call();
        // Advancing the looper's clock by 45 s fires the no-answer timeout without real waiting;
        // the outgoing chat's id is reported once and the chat ends. The same holds below for an
        // unanswered incoming call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals(Collections.singletonList(outgoing.getChatId()), timeouts);
        assertEquals(0, manager.getCurrentChatId());
        AVChatData incoming = ring();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals(Arrays.asList(outgoing.getChatId(), incoming.getChatId()), timeouts);
        manager.observeTimeoutNotification(timeouts::add, false);
    }

    private int keepCallings(long idleMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMillis));
        return server.received(AVChatStandIn.SERVICE_ID, 3).size();
    }

    @Test
    public void forcedKeepCallingRepeatsEveryIntervalUntilThePeerAnswers() throws Exception {
        enableRtc();
        AVChatNotifyOption option = new AVChatNotifyOption();
        option.forceKeepCalling = true;
        AVChatData chat = succeed(cb -> manager.call2("bob", AVChatType.AUDIO, option, cb));
        long start = SystemClock.uptimeMillis();
        // Each round polls in 100 ms steps of looper time until the nth packet arrives, then
        // checks that at least 2000 ms times n have passed since the call; for example, the third
        // packet comes no sooner than 6000 ms.
        for (int count = 1; count <= 3; count++) {
            int sent = count;
            await(() -> keepCallings(100) == sent);
            assertTrue(SystemClock.uptimeMillis() - start >= 2000 * sent);
        }
        // The first packet's body starts with the chat id.
        assertEquals(chat.getChatId(), server.received(AVChatStandIn.SERVICE_ID, 3).get(0).body().popLong());
        avchat.accept(chat.getChatId());
        // The first keep-calling after the answer hears no callee ringing, and is the last.
        await(() -> keepCallings(100) == 4);
        // The real-time sleeps give background threads time to send anything pending; advancing
        // the clock 5 s more must add no packet, so the count stays at 4.
        Thread.sleep(100);
        keepCallings(5000);
        Thread.sleep(100);
        assertEquals(4, keepCallings(0));
    }

    @Test
    public void serverRecordingNeedsTheFlagAndTheSessionConfig() throws Exception {
        enableRtc();
        manager.setParameter(AVChatParameters.KEY_SERVER_AUDIO_RECORD, true);
        AVChatData chat = succeed(cb -> manager.call2("bob", AVChatType.AUDIO, null, cb));
        awaitState("onJoinedChannel");
        long uid = server.uidOf("alice");
        assertTrue(ShadowNEMediaEngine.configOf(chat.getChatId(), uid).isSupportAudioRecord());
        assertEquals(false, ShadowNEMediaEngine.configOf(chat.getChatId(), uid).isSupportVideoRecord());
    }

    @Test
    public void engineReloginGetsNewServersFromTheImServer() throws Exception {
        AVChatData chat = call();
        long uid = server.uidOf("alice");
        ShadowNEMediaEngine.dropConnection(chat.getChatId(), 1);
        await(() -> AVChatStandIn.reloginTurn(chat.getChatId())
                .equals(ShadowNEMediaEngine.configOf(chat.getChatId(), uid).getTurnIp()));
    }

    @Test
    public void engineResultsNameTheAccountNotTheUid() throws Exception {
        AVChatData chat = call();
        avchat.accept(chat.getChatId());
        awaitState("onUserJoined");
        manager.setSpeaker(true);
        assertTrue(manager.speakerEnabled());
        manager.muteAllRemoteAudio(true);
        assertTrue(manager.isAllRemoteAudioMuted());
        assertTrue(manager.enableVideo());
        // The engine callback is called directly, with bob's uid, on the manager's rtcEngine field
        // read by reflection; the state callback must name bob instead of the uid.
        NrtcEngine engine = ReflectionHelpers.getField(manager, "rtcEngine");
        engine.onSnapshotTaken(server.uidOf("bob"), true, "bob.jpg");
        Object[] snapshot = awaitState("onTakeSnapshotResult");
        assertEquals(Arrays.asList("bob", true, "bob.jpg"), Arrays.asList(snapshot).subList(1, 4));
        assertTrue(manager.startAVRecording("bob"));
        Object[] recording = awaitState("onAVRecordingStart");
        assertEquals("bob", recording[1]);
        assertTrue(manager.stopAVRecording("bob"));
        // The completion names bob and repeats the second argument reported at the start.
        assertEquals(Arrays.asList("bob", recording[2]), Arrays.asList(awaitState("onAVRecordingCompletion")).subList(1, 3));
    }

    @Test
    public void kickOutDuringACallDisablesTheEngine() throws Exception {
        call();
        // A second login as alice kicks this client out; the chat must end, and enableVideo must
        // then return false.
        server.peerLogin("alice");
        await(() -> manager.getCurrentChatId() == 0 && !manager.enableVideo());
    }
}
