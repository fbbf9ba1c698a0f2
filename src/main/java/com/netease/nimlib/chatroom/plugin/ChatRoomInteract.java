package com.netease.nimlib.chatroom.plugin;

import com.netease.nimlib.plugin.interact.IChatRoomInteract;

/**
 * What the chat room plugin offers the rest of the SDK; bound by the plugin's onInit.
 */
public class ChatRoomInteract implements IChatRoomInteract {
}
