/*
 * Stores call records in the avchat table, keyed by channel id, with each record's id, state
 * value, direction and full JSON. upsertRecord looks the row up by channel and then either inserts
 * or updates it. In both cases the row id is written back into the record through setSessionId,
 * and toContentValues then uses it as record_id. queryRecordByChannel rebuilds a record from the
 * stored JSON.
 */
package com.netease.nimlib.avchat;

import android.content.ContentValues;
import android.database.Cursor;

import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.database.SqlDatabase;

public class AVChatRecordDao {

	/** 插入记录 */
	public static void insertRecord(AVChatRecordAttachment record) {
		SqlDatabase database = getDatabase();
		// The id returned by insert becomes the record's session id.
		long recordId = database.insert("avchat", null, toContentValues(record));
		record.setSessionId(recordId);
	}

	/** 插入/更新记录 */
	public static void upsertRecord(AVChatRecordAttachment record) {
		long recordId = queryRecordIdByChannel(record.getChannel());
		// A channel id of 0 or less always reads as a missing row, so such records are always
		// inserted.
		if (recordId == 0) {
			insertRecord(record);
		} else {
			record.setSessionId(recordId);
			SqlDatabase database = getDatabase();
			database.update("avchat", null, toContentValues(record));
		}
	}

	/** 数据record -> contentValues，组装数据 */
	private static ContentValues toContentValues(AVChatRecordAttachment record) {
		ContentValues contentValues = new ContentValues();
		// record_id is put only when positive, so a record without a session id leaves the column
		// out.
		if (record.getSessionId() > 0) {
			contentValues.put("record_id", record.getSessionId());
		}
		contentValues.put("channel_id", record.getChannel());
		contentValues.put("status", record.getState().getValue());
		// Incoming calls are stored as direction 0 and outgoing calls as 1.
		contentValues.put("direction", record.isIncoming() ? 0 : 1);
		contentValues.put("record", record.toJson(false));
		return contentValues;
	}

	/** 按channelId查询recordId */
	public static long queryRecordIdByChannel(long channelId) {
		long recordId = 0;
		// Channel ids of 0 or less skip the query and give 0. Otherwise only the first matching
		// row is read, and a non-null cursor is closed whether or not a row matched.
		if (channelId > 0) {
			String sql = "SELECT record_id FROM avchat where channel_id='" + channelId + "'";
			Cursor cursor = getDatabase().query(sql);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					recordId = cursor.getLong(0);
				}
				cursor.close();
			}
		}
		return recordId;
	}

	/** 按channelId查询record */
	public static AVChatRecordAttachment queryRecordByChannel(long channelId) {
		// Unlike queryRecordIdByChannel, this queries any channel id, and it returns null when no
		// row matches.
		String sql = "SELECT record_id, record FROM avchat where channel_id='" + channelId + "'";
		Cursor cursor = getDatabase().query(sql);
		AVChatRecordAttachment attachment = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				attachment = AVChatRecordAttachment.parseFromJsonString(cursor.getString(1));
				attachment.setSessionId(cursor.getLong(0));
			}
			cursor.close();
		}

		return attachment;
	}

	private static SqlDatabase getDatabase() {
		return DatabaseManager.getInstance().getDatabase();
	}
}
