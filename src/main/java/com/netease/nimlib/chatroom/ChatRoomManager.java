package com.netease.nimlib.chatroom;

import android.content.Context;

/**
 * The chat room part's run state: started with the SDK by the chat room plugin, made inactive
 * and started over when the plugin restarts it.
 */
public class ChatRoomManager {
    private static final ChatRoomManager INSTANCE = new ChatRoomManager();

    private volatile boolean active;
    /** attempts to enter a room still running; nothing in the build enters a room yet */
    private volatile int retryCount;

    public static ChatRoomManager getInstance() {
        return INSTANCE;
    }

    public void start(Context context) {
        active = true;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void reset() {
        active = false;
        retryCount = 0;
    }
}
