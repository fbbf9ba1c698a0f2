package com.netease.nimlib.session;

/**
 * A session's entry in the recent contacts: its last message and the tag the list shows.
 */
public class RecentSession {
    public final String contactId;
    public final int sessionType;
    public final String messageId;
    public final long time;
    /** 1 when the entry is to catch the user's eye (an unread missed call), else 0 */
    public final int tag;

    RecentSession(MessageImpl message, int tag) {
        this.contactId = message.getSessionId();
        this.sessionType = message.getSessionType();
        this.messageId = message.getUuid();
        this.time = message.getTime();
        this.tag = tag;
    }
}
