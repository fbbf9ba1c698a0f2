package com.netease.nimlib.rts.internal.net;

/**
 * A member that joined the channel, as the native library fills it.
 */
public class user_info {
    public long uid;
}
