/*
 * Keeps one SqlDatabase for the context and account NimClient reports. getDatabase compares them
 * with the pair it last opened for, closes the old database on any change, and opens
 * "nim_<account>.db" through a SQLiteOpenHelper whose onCreate builds both tables in a new file.
 */
package com.netease.nimlib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.netease.nimlib.NimClient;

/**
 * The database of the account the SDK runs with: call records (avchat) and messages (msghistory).
 * It opens on first use, and again once the SDK has started with another context or account.
 */
public class DatabaseManager {
    private static final DatabaseManager INSTANCE = new DatabaseManager();
    private static final int VERSION = 1;
    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS avchat(record_id INTEGER PRIMARY KEY, channel_id INTEGER,"
                    + " status INTEGER, direction INTEGER, record TEXT)",
            "CREATE TABLE IF NOT EXISTS msghistory(uuid TEXT PRIMARY KEY, session_id TEXT, session_type INTEGER,"
                    + " from_account TEXT, msg_type INTEGER, time INTEGER, unread INTEGER, attach TEXT)",
    };

    private Context context;
    private String account;
    private SqlDatabase database;

    public static DatabaseManager getInstance() {
        return INSTANCE;
    }

    public synchronized SqlDatabase getDatabase() {
        Context current = NimClient.getContext();
        String currentAccount = NimClient.getAccount();
        // The context is compared by identity and the account with TextUtils.equals, so two null
        // accounts match; switching from account a to b closes nim_a.db before nim_b.db opens.
        if (database == null || current != context || !TextUtils.equals(currentAccount, account)) {
            if (database != null) {
                database.close();
            }
            context = current;
            account = currentAccount;
            // The account is part of the file name, so each account keeps its own rows; a null
            // account concatenates to "nim_null.db".
            SQLiteOpenHelper helper = new SQLiteOpenHelper(current, "nim_" + currentAccount + ".db", null, VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // onCreate runs only for a new file, and IF NOT EXISTS makes a repeated
                    // statement a no-op.
                    for (String table : TABLES) {
                        db.execSQL(table);
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // one version so far
                }
            };
            // getWritableDatabase opens or creates the file here, under the method's lock, on the
            // calling thread.
            database = new SqlDatabase(helper.getWritableDatabase());
        }
        return database;
    }
}
