package com.netease.nimlib.rts;

/**
 * Where a manager keeps its sessions; a session leaves it when it closes.
 */
public interface SessionRegistry {
    void removeSession(String localSessionId);
}
