/*
 * Tests that each signalling push from the server reaches alice's observers with the channel's
 * details: an invite, offline invites, another client's ack, a member update and a channel sync.
 * It also checks that an observer stops getting pushes once unregistered. setUp builds bob's video
 * channel and stores an invite of alice before she logs in. deliveredOnce drives each push twice,
 * removing one observer in between, and returns what the removed observer got for the test's field
 * checks.
 */
package com.netease.nimlib.sdk;

import static com.netease.nimlib.NimTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.NimTestSupport;
import com.netease.nimlib.sdk.avsignalling.SignallingService;
import com.netease.nimlib.sdk.avsignalling.SignallingServiceObserver;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.avsignalling.constant.InviteAckStatus;
import com.netease.nimlib.sdk.avsignalling.constant.SignallingEventType;
import com.netease.nimlib.sdk.avsignalling.event.ChannelCommonEvent;
import com.netease.nimlib.sdk.avsignalling.event.InviteAckEvent;
import com.netease.nimlib.sdk.avsignalling.event.InvitedEvent;
import com.netease.nimlib.sdk.avsignalling.event.MemberUpdateEvent;
import com.netease.nimlib.sdk.avsignalling.event.SyncChannelListEvent;
import com.netease.nimlib.sdk.avsignalling.model.ChannelBaseInfo;
import com.netease.nimlib.sdk.avsignalling.model.MemberInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import standin.im.ImServerStandIn;
import standin.im.SignallingStandIn;

@RunWith(RobolectricTestRunner.class)
public class NIMSignallingSDKTest {
    private ImServerStandIn server;
    private SignallingStandIn signalling;
    private SignallingServiceObserver observer;
    private String channelId;

    /** bob's video channel "room", which bob is in, and bob's invite of alice while she was offline */
    @Before
    public void setUp() throws Exception {
        server = new ImServerStandIn(NimTestSupport.APP_KEY);
        server.addAccount("alice", "alice-token");
        signalling = new SignallingStandIn(server);
        // bob creates and joins "room", then invites alice with request "r0" while she is offline.
        // This gives the offline list exactly one entry with no push config.
        channelId = signalling.createChannel("bob", ChannelType.VIDEO.getValue(), "room", "ext");
        signalling.join(channelId, "bob");
        signalling.invite(channelId, "bob", "alice", "r0", "while away", null, null, null);
        List<StatusCode> statuses = NimTestSupport.init(server, "alice", "alice-token");
        await(() -> statuses.contains(StatusCode.LOGINED));
        // Every test observes through this instance, and the first test checks that it is the one
        // NIMClient hands out.
        observer = NIMSignallingSDK.getSignallingServiceObserve();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Registers two observers, pushes, unregisters one, pushes again: returns what the
     * unregistered one got, which must be the first push alone.
     */
    private <T> T deliveredOnce(BiConsumer<Observer<T>, Boolean> observe, Runnable push) throws Exception {
        List<T> leaving = new CopyOnWriteArrayList<>();
        List<T> staying = new CopyOnWriteArrayList<>();
        Observer<T> leavingObserver = leaving::add;
        Observer<T> stayingObserver = staying::add;
        observe.accept(leavingObserver, true);
        observe.accept(stayingObserver, true);
        push.run();
        // Waiting on the observer that stays makes sure the first push has been dispatched before
        // the other one is removed.
        await(() -> staying.size() == 1);
        observe.accept(leavingObserver, false);
        push.run();
        // Once the staying observer has its second event, the removed one would have received the
        // second push too if it were still registered.
        await(() -> staying.size() == 2);
        observe.accept(stayingObserver, false);
        assertEquals(1, leaving.size());
        // T follows the observer's type: a single event for most pushes, and a list for the
        // offline and sync pushes.
        return leaving.get(0);
    }

    private void assertRoom(ChannelBaseInfo channel) {
        assertEquals(channelId, channel.getChannelId());
        assertEquals("room", channel.getChannelName());
        assertEquals(ChannelType.VIDEO, channel.getType());
        assertEquals("ext", channel.getChannelExt());
        assertEquals("bob", channel.getCreatorAccountId());
        // Only the ordering of expiry after creation is checked, since both times come from the
        // server.
        assertTrue(channel.getExpireTimestamp() > channel.getCreateTimestamp());
    }

    private void assertMembers(ArrayList<MemberInfo> members, String... accounts) {
        // Members must arrive in join order, each with the uid the server assigned to that
        // account.
        assertEquals(accounts.length, members.size());
        for (int i = 0; i < accounts.length; i++) {
            assertEquals(accounts[i], members.get(i).getAccountId());
            assertEquals(server.uidOf(accounts[i]), members.get(i).getUid());
        }
    }

    @Test
    public void sdkHandsOutTheRegisteredServiceAndObserver() {
        assertNotNull(NIMSignallingSDK.getSignallingService());
        assertSame(NIMClient.getService(SignallingService.class), NIMSignallingSDK.getSignallingService());
        assertSame(NIMClient.getService(SignallingServiceObserver.class), observer);
    }

    @Test
    public void inviteReachesTheOnlineObserversWithItsPushConfig() throws Exception {
        ChannelCommonEvent event = deliveredOnce(observer::observeOnlineNotification,
                () -> signalling.invite(channelId, "bob", "alice", "r1", "join us", "Call", "bob calls", "{\"sound\":\"ring\",\"n\":2}"));
        InvitedEvent invite = (InvitedEvent) event;
        assertRoom(invite.getChannelBaseInfo());
        assertEquals(SignallingEventType.INVITE, invite.getEventType());
        assertEquals("bob", invite.getFromAccountId());
        assertEquals("alice", invite.getToAccountId());
        assertEquals("r1", invite.getRequestId());
        assertEquals("join us", invite.getCustomInfo());
        assertTrue(invite.getTime() > 0);
        // Given a title and content, the invite needs a push. The offline invite made with nulls
        // has no push config at all.
        assertTrue(invite.getPushConfig().needPush());
        assertEquals("Call", invite.getPushConfig().getPushTitle());
        assertEquals("bob calls", invite.getPushConfig().getPushContent());
        assertEquals("{\"sound\":\"ring\",\"n\":2}", invite.getPushConfig().getPushPayload());
    }

    @Test
    public void invitesKeptWhileOfflineReachTheOfflineObserversAsOneList() throws Exception {
        ArrayList<ChannelCommonEvent> events = deliveredOnce(observer::observeOfflineNotification,
                () -> signalling.pushOfflineInvites("alice"));
        assertEquals(1, events.size());
        InvitedEvent invite = (InvitedEvent) events.get(0);
        assertRoom(invite.getChannelBaseInfo());
        assertEquals("r0", invite.getRequestId());
        assertEquals("while away", invite.getCustomInfo());
        assertNull(invite.getPushConfig());
    }

    @Test
    public void ackOnMyOtherClientReachesTheInviteAckObservers() throws Exception {
        InviteAckEvent ack = deliveredOnce(observer::observeOtherClientInviteAckNotification,
                () -> signalling.ackOnOtherClient("alice", channelId, "bob", "r0", false));
        assertRoom(ack.getChannelBaseInfo());
        assertEquals(InviteAckStatus.REJECT, ack.getAckStatus());
        assertEquals(SignallingEventType.REJECT, ack.getEventType());
        assertEquals("alice", ack.getFromAccountId());
        assertEquals("bob", ack.getToAccountId());
        assertEquals("r0", ack.getRequestId());
    }

    @Test
    public void joinReachesTheMemberUpdateObserversWithAllMembers() throws Exception {
        // alice joins before the observers are set. The update for carol's join then lists all
        // three members in join order.
        signalling.join(channelId, "alice");
        MemberUpdateEvent update = deliveredOnce(observer::observeMemberUpdateNotification, () -> signalling.join(channelId, "carol"));
        assertRoom(update.getChannelBaseInfo());
        assertMembers(update.getMembers(), "bob", "alice", "carol");
    }

    @Test
    public void channelSyncReachesTheSyncObserversWithTheChannelsIAmIn() throws Exception {
        // alice is not in this second channel, so the sync returns only "room", with bob and
        // alice.
        signalling.createChannel("bob", ChannelType.AUDIO.getValue(), "other", null);
        signalling.join(channelId, "alice");
        ArrayList<SyncChannelListEvent> channels = deliveredOnce(observer::observeSyncChannelListNotification,
                () -> signalling.syncChannels("alice"));
        assertEquals(1, channels.size());
        assertRoom(channels.get(0).getChannelBaseInfo());
        assertMembers(channels.get(0).getMembers(), "bob", "alice");
    }
}
