/*
 * Checks that the chat room plugin turns notification messages into typed attachments, and that
 * client init wires up the chat room services. Most tests call Plugin.parseAttachment directly
 * through parse, which wraps an id and a raw data JSON into the shape the plugin reads. One test
 * goes through MessageFactory instead, so the attachment comes from the plugins that
 * NIMClient.init registered. The assertions map 301 to member-in, 302 to member-exit, 305 to
 * mute-add, 311 to room close, 314 and 315 to temporary mute add and remove, and 317 and 320 to
 * queue changes.
 */
package com.netease.nimlib.chatroom.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.chatroom.ChatRoomManager;
import com.netease.nimlib.chatroom.service.ChatRoomServiceImpl;
import com.netease.nimlib.chatroom.service.ChatRoomServiceObserverImpl;
import com.netease.nimlib.plugin.interact.IChatRoomInteract;
import com.netease.nimlib.plugin.interact.PluginInteractManager;
import com.netease.nimlib.push.packet.property.PropertyMap;
import com.netease.nimlib.sdk.NIMChatRoomSDK;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomPartClearAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomQueueChangeAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomRoomMemberInAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomTempMuteAddAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomTempMuteRemoveAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.session.MessageFactory;
import com.netease.nimlib.session.MessageImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * The message type the plugin parses; one test passes NOTIFICATION + 1 to show that another
     * type gives null even with a known id.
     */
    private static final int NOTIFICATION = MsgTypeEnum.notification.getValue();

    /**
     * Builds {"id":id,"data":data} by string concatenation, so data must already be valid JSON
     * text such as "{}". For 302, data arrives at the plugin as a nested object with operator and
     * targets. The cast throws ClassCastException if the plugin returns an attachment that is not
     * a notification one.
     */
    private static ChatRoomNotificationAttachment parse(int id, String data) throws Exception {
        JSONObject json = new JSONObject("{\"id\":" + id + ",\"data\":" + data + "}");
        return (ChatRoomNotificationAttachment) new Plugin().parseAttachment(NOTIFICATION, json);
    }

    /** A message of the given type from alice, with that attachment JSON. */
    private static MessageImpl message(int type, String attachment) {
        // The numeric keys are the ones MessageFactory.createMessage reads; key 11 gets a value
        // derived from the attachment's hashCode, so messages with different attachments get
        // different values.
        PropertyMap property = new PropertyMap();
        property.put(2, "alice");
        property.put(8, type);
        property.put(10, attachment);
        property.put(11, "uuid-" + attachment.hashCode());
        return MessageFactory.createMessage(property, false);
    }

    @Test
    public void initRegistersTheServicesBindsTheInteractAndStartsTheManager() throws Exception {
        // Reset before init so that isActive below shows that this init started the manager, not
        // an earlier activation.
        ChatRoomManager.getInstance().reset();
        NIMClient.init(RuntimeEnvironment.getApplication(), null, null);
        assertTrue(NIMChatRoomSDK.getChatRoomService() instanceof ChatRoomServiceImpl);
        // Getting the same instance twice shows the service is held once rather than built on each
        // call.
        assertSame(NIMChatRoomSDK.getChatRoomService(), NIMChatRoomSDK.getChatRoomService());
        assertTrue(NIMChatRoomSDK.getChatRoomServiceObserve() instanceof ChatRoomServiceObserverImpl);
        // bindings is private, so it is read by reflection; the map is keyed by interface class
        // and holds the implementing class, here ChatRoomInteract for IChatRoomInteract.
        Field bindings = PluginInteractManager.class.getDeclaredField("bindings");
        bindings.setAccessible(true);
        assertEquals(ChatRoomInteract.class, ((Map<?, ?>) bindings.get(PluginInteractManager.getInstance())).get(IChatRoomInteract.class));
        assertTrue(ChatRoomManager.getInstance().isActive());
    }

    @Test
    public void aNotificationMessageGetsItsAttachmentFromThePlugins() throws Exception {
        // Init comes first so the plugin is registered by the time MessageFactory builds the
        // message and asks for its attachment.
        NIMClient.init(RuntimeEnvironment.getApplication(), null, null);
        ChatRoomNotificationAttachment mute = (ChatRoomNotificationAttachment) message(NOTIFICATION,
                "{\"id\":305,\"data\":{\"operator\":\"alice\",\"targets\":[\"bob\"]}}").getAttachment();
        assertEquals(NotificationType.ChatRoomMemberMuteAdd, mute.getType());
        assertEquals("alice", mute.getOperator());
        assertEquals("[bob]", mute.getTargets().toString());
        // An unknown id such as 999 yields no attachment rather than an error.
        assertNull(message(NOTIFICATION, "{\"id\":999,\"data\":{}}").getAttachment());
    }

    @Test
    public void ordinaryRoomNotificationsGiveTheNotificationAttachment() throws Exception {
        ChatRoomNotificationAttachment exit = parse(302, "{\"operator\":\"alice\",\"targets\":[\"bob\",\"carol\"]}");
        assertEquals(ChatRoomNotificationAttachment.class, exit.getClass());
        assertEquals(NotificationType.ChatRoomMemberExit, exit.getType());
        assertEquals("alice", exit.getOperator());
        assertEquals("[bob, carol]", exit.getTargets().toString());
        // Each of these ids, even with empty data, yields the base class rather than a subclass,
        // so its fields are only those of the base attachment.
        for (int id : new int[]{303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 316, 318, 319}) {
            assertEquals(ChatRoomNotificationAttachment.class, parse(id, "{}").getClass());
        }
    }

    @Test
    public void roomNotificationsWithTheirOwnFieldsParseThem() throws Exception {
        // 301 carries a muted flag that the base attachment lacks, so it gets its own subclass.
        ChatRoomRoomMemberInAttachment in = (ChatRoomRoomMemberInAttachment) parse(301,
                "{\"operator\":\"bob\",\"targets\":[\"bob\"],\"muted\":true}");
        assertEquals(NotificationType.ChatRoomMemberIn, in.getType());
        assertEquals("bob", in.getOperator());
        assertTrue(in.isMuted());

        ChatRoomQueueChangeAttachment change = (ChatRoomQueueChangeAttachment) parse(317, "{\"key\":\"k1\",\"content\":\"v1\"}");
        assertEquals(NotificationType.ChatRoomQueueChange, change.getType());
        assertEquals("k1", change.getKey());
        assertEquals("v1", change.getContent());

        // The queue object is read into a map with one entry per key, so two keys give size 2 and
        // k2 maps to v2.
        ChatRoomPartClearAttachment batch = (ChatRoomPartClearAttachment) parse(320, "{\"queue\":{\"k1\":\"v1\",\"k2\":\"v2\"}}");
        assertEquals(NotificationType.ChatRoomQueueBatchChange, batch.getType());
        assertEquals("v2", batch.getQueue().get("k2"));
        assertEquals(2, batch.getQueue().size());

        ChatRoomTempMuteAddAttachment mute = (ChatRoomTempMuteAddAttachment) parse(314, "{\"targets\":[\"dan\"],\"duration\":60}");
        assertEquals(NotificationType.ChatRoomMemberTempMuteAdd, mute.getType());
        assertEquals(60, mute.getDuration());
        assertEquals("[dan]", mute.getTargets().toString());

        // Read through the base type here, but the runtime class is the remove subclass, as the
        // class check below shows.
        ChatRoomNotificationAttachment unmute = parse(315, "{\"targets\":[\"dan\"]}");
        assertEquals(ChatRoomTempMuteRemoveAttachment.class, unmute.getClass());
        assertEquals(NotificationType.ChatRoomMemberTempMuteRemove, unmute.getType());
    }

    @Test
    public void otherMessagesAndUnknownTypesGiveNullAndMissingDataKeepsTheType() throws Exception {
        JSONObject json = new JSONObject("{\"id\":301,\"data\":{}}");
        // Id 301 is valid, but the message type is not a notification, so the plugin returns null.
        assertNull(new Plugin().parseAttachment(NOTIFICATION + 1, json));
        assertNull(parse(999, "{}"));
        ChatRoomNotificationAttachment noData = (ChatRoomNotificationAttachment)
                new Plugin().parseAttachment(NOTIFICATION, new JSONObject("{\"id\":311}"));
        assertEquals(NotificationType.ChatRoomClose, noData.getType());
    }
}
