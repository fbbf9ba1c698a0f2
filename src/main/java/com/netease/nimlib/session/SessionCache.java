package com.netease.nimlib.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The messages (stored through MessageDao) and the recent sessions that inserting them makes.
 */
public class SessionCache {
    private static final Map<String, RecentSession> recentSessions = new ConcurrentHashMap<>();

    public static MessageImpl findMessageById(String uuid) {
        return MessageDao.queryMessage(uuid);
    }

    /** Stores the message; it becomes its session's last message. */
    public static void insertMessage(MessageImpl message) {
        MessageDao.saveMessage(message);
        recentSessions.put(key(message.getSessionId(), message.getSessionType()), MessageUtils.buildRecentSession(message));
    }

    public static void updateMessage(MessageImpl message) {
        MessageDao.saveMessage(message);
    }

    /** Null when the session has no message inserted since the SDK started. */
    public static RecentSession findRecentSession(String sessionId, int sessionType) {
        return recentSessions.get(key(sessionId, sessionType));
    }

    private static String key(String sessionId, int sessionType) {
        return sessionType + "/" + sessionId;
    }
}
