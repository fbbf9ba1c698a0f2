/*
 * Covers multi-party rooms: creating one by name, joining it, and hearing by account name of
 * members who were there before and who come after. It also covers leaving a room, disableRtc
 * leaving it, and joining a name that was never created being refused.
 */
package com.netease.nimlib.avchat;

import static com.netease.nimlib.NimTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatData;

import org.junit.Test;

import java.time.Duration;

import standin.ShadowNEMediaEngine;

public class AVChatRoomTest extends AVChatTestSupport {
    @Test
    public void roomMembersBeforeAndAfterTheJoinAreNamedByAccount() throws Exception {
        enableRtc();
        AVChatChannelInfo info = succeed(cb -> manager.createRoom("standup", "agenda", cb));
        assertTrue(info.getTimetagMs() > 0);
        // A second create with the same name fails with 417.
        assertEquals(417, fail(cb -> manager.createRoom("standup", null, cb)));
        // carol is in the room before alice joins.
        avchat.joinRoom("standup", "carol");

        AVChatData room = succeed(cb -> manager.joinRoom2("standup", AVChatType.AUDIO, cb));
        assertNotEquals(0, room.getChatId());
        assertEquals(room.getChatId(), manager.getCurrentChatId());
        // The extra given at creation comes back on joining.
        assertEquals("agenda", room.getExtra());
        assertEquals(200, awaitState("onJoinedChannel")[1]);
        assertEquals("carol", awaitState("onUserJoined")[1]);

        avchat.joinRoom("standup", "dave");
        // Each round advances the looper's clock by 500 ms, so timed work in the SDK runs before
        // states is searched for dave's join.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return states.stream().anyMatch(call -> call[0].equals("onUserJoined") && call[1].equals("dave"));
        });
        assertEquals(server.uidOf("dave"), (long) manager.getUidByAccount("dave"));

        succeed(cb -> manager.leaveRoom2("standup", cb));
        assertEquals(0, manager.getCurrentChatId());
        long uid = server.uidOf("alice");
        await(() -> ShadowNEMediaEngine.configOf(room.getChatId(), uid) == null);
    }

    @Test
    public void disablingRtcLeavesTheRoom() throws Exception {
        enableRtc();
        succeed(cb -> manager.createRoom("retro", null, cb));
        AVChatData room = succeed(cb -> manager.joinRoom2("retro", AVChatType.AUDIO, cb));
        awaitState("onJoinedChannel");
        // disableRtc alone leaves the room; rejoining after enableRtc gets the same chat id back.
        assertTrue(manager.disableRtc());
        assertEquals(0, manager.getCurrentChatId());
        enableRtc();
        AVChatData again = succeed(cb -> manager.joinRoom2("retro", AVChatType.AUDIO, cb));
        assertEquals(room.getChatId(), again.getChatId());
    }

    @Test
    public void joiningARoomNobodyCreatedFails() throws Exception {
        enableRtc();
        // A name that was never created gives 404 and leaves no current chat.
        assertEquals(404, fail(cb -> manager.joinRoom2("nowhere", AVChatType.VIDEO, cb)));
        assertEquals(0, manager.getCurrentChatId());
    }
}
