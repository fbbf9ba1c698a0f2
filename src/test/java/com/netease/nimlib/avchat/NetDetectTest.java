package com.netease.nimlib.avchat;

import static com.netease.nimlib.NimTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.sdk.avchat.AVChatNetDetector;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.TurnServerStandIn;

public class NetDetectTest extends AVChatTestSupport {
    /**
     * Created inside each test with that test's number of servers, and stopped after it.
     */
    private TurnServerStandIn turns;

    @After
    public void stopTurns() throws Exception {
        turns.stop();
    }

    @Test
    public void detectReportsEachResultAndUploadsAGoodOneOncePerTwentyMinutes() throws Exception {
        turns = new TurnServerStandIn(http, 1);
        AVChatNetDetector.setCustomNetDetectServer(turns.detectUrl());
        List<Object[]> results = new CopyOnWriteArrayList<>();
        String id = AVChatNetDetector.startNetDetect(0,
                (uuid, code, loss, rttMax, rttMin, rttAvg, mdev, detail) -> results.add(new Object[]{uuid, code, loss}));
        await(() -> results.size() == 1);
        assertEquals(id, results.get(0)[0]);
        assertEquals(200, results.get(0)[1]);
        assertEquals(0, results.get(0)[2]);
        await(() -> avchat.detectResults.size() == 1);
        assertTrue(avchat.detectResults.get(0).contains(turns.address(0)));

        AVChatNetDetector.startNetDetect(0, (uuid, code, loss, rttMax, rttMin, rttAvg, mdev, detail) -> results.add(null));
        await(() -> results.size() == 2);
        // The second detect still reaches its callback, but the upload count stays at one.
        assertEquals(1, avchat.detectResults.size());
    }

    @Test
    public void turnServersOfTheLoginAreProbedWhenThereAreSeveral() throws Exception {
        turns = new TurnServerStandIn(http, 2);
        server.setTurnAddresses(turns.address(0));
        login();
        // With a single TURN address from login, nothing is probed.
        assertNull(LbsTurnDetector.getInstance().getTurnResultsJson());

        server.setTurnAddresses(turns.address(0), turns.address(1));
        login();
        await(() -> avchat.detectResults.size() == 2);
        String results = LbsTurnDetector.getInstance().getTurnResultsJson();
        assertTrue(results.contains(turns.address(0)) && results.contains(turns.address(1)));
        enableRtc();
        AVChatData chat = succeed(cb -> manager.call2("bob", AVChatType.AUDIO, null, cb));
        assertEquals(results, avchat.chat(chat.getChatId()).turnResults);
    }
}
