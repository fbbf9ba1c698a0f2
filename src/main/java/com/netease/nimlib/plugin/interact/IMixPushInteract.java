package com.netease.nimlib.plugin.interact;

/**
 * What the mix push plugin offers the rest of the SDK, through PluginInteractManager.
 */
public interface IMixPushInteract {
}
