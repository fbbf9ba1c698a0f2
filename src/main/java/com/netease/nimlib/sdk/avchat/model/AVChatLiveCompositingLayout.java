package com.netease.nimlib.sdk.avchat.model;

/**
 * The layout of a composed live stream, the value of the deprecated
 * AVChatParameters.KEY_SESSION_LIVE_COMPOSITING_LAYOUT; the engine keeps it and reads nothing of it.
 */
@Deprecated
public class AVChatLiveCompositingLayout {
}
