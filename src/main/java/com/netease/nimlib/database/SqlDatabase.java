package com.netease.nimlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The SDK's SQLite database.
 */
public class SqlDatabase {
    private final SQLiteDatabase database;

    SqlDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    /** @return the new row's id, -1 on failure */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    /**
     * Writes the row whole: it replaces the row with the same primary key in values, or adds it.
     *
     * @return the row's id, -1 on failure
     */
    public long update(String table, String nullColumnHack, ContentValues values) {
        return database.replace(table, nullColumnHack, values);
    }

    /** The rows of a SELECT whose ? take args in order; the caller closes the cursor. */
    public Cursor query(String sql, String... args) {
        return database.rawQuery(sql, args);
    }

    void close() {
        database.close();
    }
}
