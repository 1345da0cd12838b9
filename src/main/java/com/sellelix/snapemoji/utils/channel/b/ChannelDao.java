/*
 * Stores channel rows in the SQLite table channel through ChannelDbHelper. insert and query open
 * the database on each call, close it in finally, and swallow any exception, returning false or
 * the rows read so far. clear empties the table and resets its sequence entry.
 */
package com.sellelix.snapemoji.utils.channel.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelix.snapemoji.utils.channel.bean.ChannelItem;
import com.sellelix.snapemoji.utils.channel.db.ChannelDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelDao {
	private ChannelDbHelper dbHelper = null;

	public ChannelDao(Context context) {
		dbHelper = new ChannelDbHelper(context);
	}

	public boolean insert(ChannelItem channel) {
		boolean isFinish = false;
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("name", channel.getName());
			values.put("id", Integer.valueOf(channel.getId()));
			values.put("orderId", Integer.valueOf(channel.getOrderId()));
			values.put("selected", channel.getSelected());
			long position = database.insert("channel", null, values);
			// SQLiteDatabase.insert returns the new row id, or -1 on failure, so only a stored row
			// yields true.
			if (position != -1) {
				isFinish = true;
			}
		} catch (Exception e) {
		} finally {
			if (database != null) {
				database.close();
			}
		}
		return isFinish;
	}

	public List<Map<String, String>> query(String seletion, String[] selectionArgs) {
		SQLiteDatabase database = null;
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		try {
			database = dbHelper.getReadableDatabase();
			// Reads all columns of each row matching the selection, or of the whole table when
			// seletion is null.
			Cursor cursor = database.query(false, "channel", null, seletion, selectionArgs, null, null, null, null);
			int col = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < col; i++) {
					String key = cursor.getColumnName(i);
					String value = cursor.getString(cursor.getColumnIndex(key));
					// Each value is read as a string keyed by its column name, with SQL NULL
					// turned into an empty string; a row with id 3 gives the entry id -> "3".
					if (value == null) {
						value = "";
					}
					map.put(key, value);
				}
				result.add(map);
			}
			cursor.close();
		} catch (Exception e) {
		} finally {
			if (database != null) {
				database.close();
			}
		}
		return result;
	}

	public void clear() {
		SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
		sqliteDatabase.execSQL("DELETE FROM channel;");
		// If the table uses AUTOINCREMENT, zeroing its sqlite_sequence entry makes the next
		// generated id start again at 1.
		resetSequence();

	}

	// Resets the autoincrement counter of the channel table
	private void resetSequence() {
		SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
		sqliteDatabase.execSQL("update sqlite_sequence set seq=0 where name='channel'");
	}
}
