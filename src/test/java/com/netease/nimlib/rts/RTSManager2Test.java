/*
 * Tests the named multi-member session API with alice logged in by the base class. A session is
 * created by name, joined, used to swap data with peers that the server adds, and then left. Each
 * step waits on a callback's recorded result or on the channel-state strings that States collects,
 * so each assertion runs only after its event has arrived.
 */
package com.netease.nimlib.rts;

import static com.netease.nimlib.NimTestSupport.await;
import static com.netease.nimlib.rts.RtsTestSupport.idleFor;
import static com.netease.nimlib.rts.service.impl.RTSServiceImpl.CMD_JOIN;
import static com.netease.nimlib.rts.service.impl.RTSServiceImpl.SERVICE_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.rts.RtsTestSupport.Result;
import com.netease.nimlib.rts.RtsTestSupport.States;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.rts.RTSManager2;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;
import com.netease.nimlib.sdk.rts.model.RTSData;
import com.netease.nimlib.sdk.rts.model.RTSTunData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.im.RtsStandIn;
import standin.rts.RtsTunnelStandIn;

@RunWith(RobolectricTestRunner.class)
public class RTSManager2Test extends RtsTestSupport {
    private RTSManager2 manager;

    @Before
    public void setUp() {
        manager = RTSManager2.getInstance();
    }

    @Test
    public void membersOfANamedSessionExchangeDataUntilTheyLeave() throws Exception {
        Result<Void> created = new Result<>();
        // The session name must exist on the server before a join. The last test shows that
        // joining an unknown name fails.
        manager.createSession("board", "tag", created);
        await(() -> created.done);
        assertEquals(200, created.code);

        States states = new States();
        List<RTSTunData> received = new CopyOnWriteArrayList<>();
        Observer<RTSTunData> dataObserver = received::add;
        manager.observeChannelState("board", states, true);
        manager.observeReceiveData("board", dataObserver, true);
        Result<RTSData> joined = new Result<>();
        // The true return and the callback's result are separate outcomes. The wait needs both the
        // callback and the DATA tunnel's established event before the joined data is read.
        assertTrue(manager.joinSession("board", false, joined));
        await(() -> joined.done && states.events.contains("established:DATA"));
        assertEquals("board", joined.value.getLocalSessionId());
        // A session joined by name has no single peer, and the joined data carries no account.
        assertNull(joined.value.getAccount());
        assertEquals(List.of(RTSTunnelType.DATA), joined.value.getTunnelTypes());

        long channel = rts.peerJoin("board", "bob");
        // bob's send is repeated on every poll while 600 ms of main-looper time pass. A message
        // that arrives before alice's tunnel can deliver it therefore cannot leave the wait
        // hanging. idleFor always returns true, so inside the condition it only moves the clock.
        await(() -> {
            rts.peerSend(channel, "bob", "hi".getBytes());
            return idleFor(600) && !received.isEmpty();
        });
        assertEquals("bob", received.get(0).getAccount());
        assertEquals("hi", new String(received.get(0).getData(), 0, received.get(0).getLength()));
        // With a null account, the data still reaches bob, the only other member. The last
        // argument, 2, is the byte count of "yo".
        assertTrue(manager.sendData(new RTSTunData("board", null, "yo".getBytes(), 2)));
        await(() -> !rts.peerReceived(channel, "bob").isEmpty());
        assertEquals("yo", new String(rts.peerReceived(channel, "bob").get(0)));

        Result<Void> left = new Result<>();
        assertTrue(manager.leaveSession("board", left));
        // The wait ends only when the leave callback has fired and the tunnel no longer lists
        // alice's uid.
        await(() -> left.done && !RtsTunnelStandIn.get().isIn(channel, server.uidOf("alice")));
        manager.observeReceiveData("board", dataObserver, false);
    }

    @Test
    public void membersJoiningLaterAreReportedWithTheirAccounts() throws Exception {
        Result<Void> created = new Result<>();
        manager.createSession("board", "tag", created);
        await(() -> created.done);
        States states = new States();
        manager.observeChannelState("board", states, true);
        manager.joinSession("board", false, new Result<>());
        // Waiting for the established event first means both joins happen on a working tunnel.
        // Their order is not checked, only that both appear.
        await(() -> states.events.contains("established:DATA"));
        rts.peerJoin("board", "bob");
        rts.peerJoin("board", "carol");
        await(() -> idleFor(600) && states.events.containsAll(List.of("join:DATA:bob", "join:DATA:carol")));
        manager.leaveSession("board", null);
    }

    @Test
    public void leavingWhileTheJoinIsPendingEndsTheJoin() throws Exception {
        Result<Void> created = new Result<>();
        manager.createSession("board", "tag", created);
        await(() -> created.done);
        States states = new States();
        manager.observeChannelState("board", states, true);
        Result<RTSData> joined = new Result<>();
        assertTrue(manager.joinSession("board", false, joined));
        Result<Void> left = new Result<>();
        // The leave is sent right after the join, before the server has answered it.
        assertTrue(manager.leaveSession("board", left));
        // Seeing the join command on the server proves that the leave really raced a pending join.
        await(() -> left.done && !server.received(SERVICE_ID, CMD_JOIN).isEmpty());
        // The sleep and 600 ms of looper time let any late join reply be delivered. The checks
        // below show that it was dropped: no join callback and no channel events.
        Thread.sleep(100);
        idleFor(600);
        assertEquals(200, left.code);
        assertFalse(joined.done);
        assertTrue(states.events.isEmpty());
    }

    @Test
    public void joiningANameTheServerDoesNotKnowFailsWithItsCode() throws Exception {
        Result<RTSData> joined = new Result<>();
        manager.joinSession("nowhere", false, joined);
        await(() -> joined.done);
        // The server's not-found code reaches the callback unchanged.
        assertEquals(RtsStandIn.NOT_FOUND, joined.code);
    }
}
