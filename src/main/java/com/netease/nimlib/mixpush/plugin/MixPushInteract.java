package com.netease.nimlib.mixpush.plugin;

import com.netease.nimlib.plugin.interact.IMixPushInteract;

/**
 * What the mix push plugin offers the rest of the SDK.
 */
public class MixPushInteract implements IMixPushInteract {
}
