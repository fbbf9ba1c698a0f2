package com.netease.nimlib.session;

import android.text.TextUtils;

import com.netease.nimlib.NimClient;

import java.util.ArrayList;

public class MessageUtils {
    /**
     * Whether the message is flagged unread; with incomingOnly, only a message from another
     * account counts.
     */
    public static boolean isUnreadFlagged(MessageImpl message, boolean incomingOnly) {
        return message.isUnread() && (!incomingOnly || !NimClient.getAccount().equals(message.getFromAccount()));
    }

    public static RecentSession buildRecentSession(MessageImpl message) {
        return buildRecentSession(message, 0);
    }

    public static RecentSession buildRecentSession(MessageImpl message, int tag) {
        return new RecentSession(message, tag);
    }

    /** True when each message has its uuid and session, the least a stored message needs. */
    public static boolean checkMessages(ArrayList<MessageImpl> messages) {
        for (MessageImpl message : messages) {
            if (TextUtils.isEmpty(message.getUuid()) || TextUtils.isEmpty(message.getSessionId())) {
                return false;
            }
        }
        return true;
    }
}
