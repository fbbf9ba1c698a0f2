package com.netease.nimlib.session;

import android.content.ContentValues;
import android.database.Cursor;

import com.netease.nimlib.database.DatabaseManager;

/**
 * Reads and writes the messages of the "msghistory" table, keyed by uuid.
 */
public class MessageDao {
    /** The stored message with that uuid; null when there is none. */
    public static MessageImpl queryMessage(String uuid) {
        Cursor cursor = DatabaseManager.getInstance().getDatabase().query("SELECT uuid, session_id, session_type,"
                + " from_account, msg_type, time, unread, attach FROM msghistory WHERE uuid = ?", uuid);
        try {
            if (!cursor.moveToNext()) {
                return null;
            }
            return new MessageImpl(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3),
                    cursor.getInt(4), cursor.getLong(5), cursor.getInt(6) == 1, cursor.getString(7));
        } finally {
            cursor.close();
        }
    }

    /** Adds the message, or replaces the stored one with its uuid. */
    static void saveMessage(MessageImpl message) {
        ContentValues values = new ContentValues();
        values.put("uuid", message.getUuid());
        values.put("session_id", message.getSessionId());
        values.put("session_type", message.getSessionType());
        values.put("from_account", message.getFromAccount());
        values.put("msg_type", message.getMsgType());
        values.put("time", message.getTime());
        values.put("unread", message.isUnread() ? 1 : 0);
        values.put("attach", message.getAttachString());
        DatabaseManager.getInstance().getDatabase().update("msghistory", null, values);
    }
}
