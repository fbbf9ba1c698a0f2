package com.netease.nimlib.notifier;

import com.netease.nimlib.service.ObserverList;
import com.netease.nimlib.session.MessageImpl;
import com.netease.nimlib.session.MessageRecord;
import com.netease.nimlib.session.RecentSession;

import java.util.List;

/**
 * Tells the message observers what the store changed, on the main thread: the message service's
 * observer registers with these lists.
 */
public class MessageNotifier {
    public static final ObserverList<RecentSession> RECENT_SESSIONS = new ObserverList<>();
    public static final ObserverList<List<MessageImpl>> MESSAGES = new ObserverList<>();
    public static final ObserverList<List<MessageRecord>> MESSAGES_CHANGED = new ObserverList<>();

    /** A session's entry in the recent contacts changed. */
    public static void notifyRecentSession(RecentSession session) {
        RECENT_SESSIONS.notifyObservers(session);
    }

    /** Messages arrived or were made here. */
    public static void notifyMessages(List<MessageImpl> messages) {
        MESSAGES.notifyObservers(messages);
    }

    /** Stored messages changed. */
    public static void notifyMessagesChanged(List<MessageRecord> messages) {
        MESSAGES_CHANGED.notifyObservers(messages);
    }
}
