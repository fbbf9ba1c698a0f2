package com.netease.nimlib.plugin.interact;

/**
 * What the chat room plugin offers the rest of the SDK, through PluginInteractManager.
 */
public interface IChatRoomInteract {
}
