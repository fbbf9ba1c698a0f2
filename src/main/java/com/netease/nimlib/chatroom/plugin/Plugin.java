/*
 * Plugs the chatroom module into the SDK core through the IPlugin hooks. getServices maps the
 * public ChatRoomService and ChatRoomServiceObserver interfaces to their implementation classes.
 * parseAttachment turns the JSON of a notification-type message into the matching chatroom
 * attachment class. onInit registers the chatroom interact implementation with
 * PluginInteractManager, and onStart starts the shared ChatRoomManager singleton. restart is a
 * separate entry point that marks that manager inactive and, when its retry count is zero, resets
 * and starts it again.
 */
package com.netease.nimlib.chatroom.plugin;

import android.content.Context;

import com.netease.nimlib.chatroom.ChatRoomManager;
import com.netease.nimlib.chatroom.service.ChatRoomServiceImpl;
import com.netease.nimlib.chatroom.service.ChatRoomServiceObserverImpl;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.plugin.IPlugin;
import com.netease.nimlib.plugin.interact.IChatRoomInteract;
import com.netease.nimlib.plugin.interact.PluginInteractManager;
import com.netease.nimlib.service.AbstractService;
import com.netease.nimlib.util.JsonMapParser;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomPartClearAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomQueueChangeAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomRoomMemberInAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomTempMuteAddAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomTempMuteRemoveAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Plugin implements IPlugin
{

    @Override
    public Map<Class<? extends Response>, ResponseHandler> getResponseHandlers()
    {
        // This plugin registers no response handlers and returns null instead of an empty map.
        return null;
    }

    @Override
    public Map<Class<?>, Class<? extends AbstractService>> getServices()
    {
        // Initial capacity 2 matches the two interface-to-implementation pairs put below.
        Map<Class<?>, Class<? extends AbstractService>> servicesSyncMap = new HashMap<>(2);
        servicesSyncMap.put(ChatRoomService.class, ChatRoomServiceImpl.class);
        servicesSyncMap.put(ChatRoomServiceObserver.class, ChatRoomServiceObserverImpl.class);
        return servicesSyncMap;
    }

    // 构造自定义消息附属信息
    @Override
    public MsgAttachment parseAttachment(int msgType, JSONObject attach)
    {
        // Stays null for any non-notification message type and for notification ids the switch
        // does not list, so callers get null in those cases.
        NotificationAttachment attachment = null;

        if (msgType == MsgTypeEnum.notification.getValue())
        {
            try
            {
                // The notification kind comes from the integer "id" field of the attach object,
                // while the payload is read later from its "data" object.
                NotificationType notifyType = NotificationType.typeOfValue(JsonMapParser.getInt(attach, "id"));
                // Any exception thrown from here through the parse call is caught below rather
                // than propagated.
                switch (notifyType)
                {
                    case ChatRoomMemberIn:
                        attachment = new ChatRoomRoomMemberInAttachment();
                        break;
                    case ChatRoomMemberExit:
                    case ChatRoomMemberBlackAdd:
                    case ChatRoomMemberBlackRemove:
                    case ChatRoomMemberMuteAdd:
                    case ChatRoomMemberMuteRemove:
                    case ChatRoomManagerAdd:
                    case ChatRoomManagerRemove:
                    case ChatRoomCommonAdd:
                    case ChatRoomCommonRemove:
                    case ChatRoomClose:
                    case ChatRoomInfoUpdated:
                    case ChatRoomMemberKicked:
                    case ChatRoomMyRoomRoleUpdated:
                        // All of these member, role and room-state events share the generic
                        // ChatRoomNotificationAttachment; only the member-in, queue and temp-mute
                        // events get dedicated subclasses.
                        attachment = new ChatRoomNotificationAttachment();
                        break;
                    case ChatRoomQueueChange:
                        attachment = new ChatRoomQueueChangeAttachment();
                        break;
                    case ChatRoomQueueBatchChange:
                        attachment = new ChatRoomPartClearAttachment();
                        break;
                    case ChatRoomRoomMuted:
                    case ChatRoomRoomDeMuted:
                        // Room mute and unmute also use the generic attachment, the same as the
                        // group above.
                        attachment = new ChatRoomNotificationAttachment();
                        break;
                    case ChatRoomMemberTempMuteAdd:
                        attachment = new ChatRoomTempMuteAddAttachment();
                        break;
                    case ChatRoomMemberTempMuteRemove:
                        attachment = new ChatRoomTempMuteRemoveAttachment();
                        break;
                }

                // Skips the type and data setup when the id matched no case, so nothing is parsed
                // for unlisted types.
                if (attachment != null)
                {
                    // The type is set before parsing, so it is already present if parse fails
                    // partway.
                    attachment.setType(notifyType);
                    attachment.parse(attach.getJSONObject("data"));
                }
            }
            catch (Exception e)
            {
                // Logs only; if the failure came from parse, the attachment built above is still
                // returned with whatever it had filled in.
                NimLogger.error("Attach", "parse attachment error: " + e);
            }
        }

        return attachment;
    }

    @Override
    public void onInit(Context context)
    {
        // Registers the class, not an instance, under the IChatRoomInteract key.
        PluginInteractManager.getInstance().add(IChatRoomInteract.class, ChatRoomInteract.class);
        NimLogger.v("PluginInteractManager add ChatRoomInteract");
    }

    @Override
    public void onStart(Context context)
    {
        // Startup is delegated entirely to the ChatRoomManager singleton.
        ChatRoomManager.getInstance().start(context);
    }

    /**
     * Nothing is released or stopped for the chatroom module here.
     */
    @Override
    public void onStop(Context context)
    {
    }

    /**
     * Not an IPlugin hook: the core has no reconnect that would call it yet.
     */
    public void restart(Context context)
    {
        // The manager is marked inactive on every call, even when the retry count is not zero and
        // no reset follows.
        ChatRoomManager.getInstance().setActive(false);
        // 重试次数为0时重置并重新启动
        if(ChatRoomManager.getInstance().getRetryCount() == 0){
            ChatRoomManager.getInstance().reset();
            ChatRoomManager.getInstance().start(context);
        }
    }
}
