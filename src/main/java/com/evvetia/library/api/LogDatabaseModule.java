/*
 * Keeps API request logs in one SQLite table, one row per url, uid, key and data text, and answers
 * grouped queries over it: distinct urls, distinct uids for a url, the key/data pairs of a uid, a
 * uid's start time and a count of uids per url. addLog is the only writer, and the unique index
 * makes a repeated (url, uid, key) replace its earlier row. Building the schema drops the table
 * first, so onCreate, onUpgrade and onDowngrade all discard existing logs. The static cursor
 * readers look columns up by name, so each needs its column in the cursor's projection.
 */
package com.evvetia.library.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvetia.library.databases.DatabaseModule;

import java.util.LinkedHashMap;

public class LogDatabaseModule extends DatabaseModule {
	public final static String TAG = LogDatabaseModule.class.getSimpleName();

	public static final int DB_VERSION = 1;

	public static final String TBL_NAME = "api_logs";

	public static final String KEY_ID = "_id";
	public static final String KEY_URL = "url";
	public static final String KEY_UID = "uid";
	public static final String KEY_KEY = "key";
	public static final String KEY_DATA = "data";
	public static final String CONST_KEY_COUNT = "row_count";

	public static final String IDX_LOG_UNIQUE = "idx_" + TBL_NAME + "_" + KEY_URL + "_" + "idx_" + TBL_NAME + "_" + KEY_UID + "_" + KEY_KEY;
	public static final String IDX_UID = "idx_" + TBL_NAME + "_" + KEY_UID;
	public static final String IDX_URL = "idx_" + TBL_NAME + "_" + KEY_URL;

	private final static String[] COLUMNS = new String[]{KEY_ID, KEY_URL, KEY_UID, KEY_KEY, KEY_DATA};

	public LogDatabaseModule(Context context, SQLiteDatabase sqliteDatabase) {
		super(context, sqliteDatabase);
	}

	@Override
	public int getDBVersion() {
		return DB_VERSION;
	}

	@Override
	public void onCreate() {
		String CREATE_TABLE = "CREATE TABLE " + TBL_NAME + " ("
				+ " " + KEY_ID + " INTEGER PRIMARY KEY,"
				+ " " + KEY_URL + " TEXT,"
				+ " " + KEY_UID + " TEXT,"
				+ " " + KEY_KEY + " TEXT,"
				+ " " + KEY_DATA + " TEXT"
				+ " );";
		// The drop lets onCreate run at any time, including as a clear-all action, without the
		// CREATE statements failing on an existing table or index; dropping the table also drops
		// its indexes, and every row is lost.
		mDatabase.execSQL("DROP TABLE IF EXISTS " + TBL_NAME);
		mDatabase.execSQL(CREATE_TABLE);
		mDatabase.execSQL("CREATE INDEX " + IDX_URL + " ON " + TBL_NAME + " (" + KEY_URL + " ASC);");
		mDatabase.execSQL("CREATE INDEX " + IDX_UID + " ON " + TBL_NAME + " (" + KEY_UID + " ASC);");
		// With this index, inserting the same url, uid and key twice leaves one row, because
		// addLog resolves conflicts by replacing. SQLite treats NULLs as distinct here, so rows
		// with a null key never conflict.
		mDatabase.execSQL("CREATE UNIQUE INDEX " + IDX_LOG_UNIQUE + " ON " + TBL_NAME + " (" + KEY_URL + ", " + KEY_UID + ", " + KEY_KEY + " ASC);");
	}

	@Override
	public void onUpgrade(int oldVersion) {
		// Any version change rebuilds the table empty.
		onCreate();
	}

	@Override
	public void onDowngrade(int oldVersion) {
		onCreate();
	}

	@Override
	public void clearDatabase() {
		// Removes rows but keeps the table and indexes, unlike onCreate.
		mDatabase.execSQL("DELETE FROM " + TBL_NAME);
	}

	public void addLog(String url, String uid, String key, String data) {
		ContentValues logValues = new ContentValues();
		logValues.put(KEY_URL, url);
		logValues.put(KEY_UID, uid);
		logValues.put(KEY_KEY, key);
		logValues.put(KEY_DATA, data);
		// On conflict, REPLACE deletes the old row and inserts this one, so the entry gets a new
		// _id rather than keeping its old one.
		mDatabase.insertWithOnConflict(TBL_NAME, null, logValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public String[] getUrls() {
		// DISTINCT collapses repeated urls; the cursor's count then sizes the array exactly.
		Cursor cursor = mDatabase.query(true, TBL_NAME, new String[]{KEY_URL}, null, null, null, null, KEY_ID + " DESC", null);
		// A null or closed cursor yields an empty array, so callers can loop without a null check.
		String[] response = new String[0];
		if (cursor != null && !cursor.isClosed()) {
			response = new String[cursor.getCount()];
			// counter advances with each moveToNext, filling slots 0 to getCount()-1.
			for (int counter = 0; cursor.moveToNext(); counter++) {
				response[counter] = getURL(cursor);
			}
			cursor.close();
		}
		return response;
	}

	public void deleteRequest(String uid) {
		mDatabase.delete(TBL_NAME, KEY_UID + " = ?", new String[]{uid});
	}

	public void clearRequests(String url) {
		mDatabase.delete(TBL_NAME, KEY_URL + " = ?", new String[]{url});
	}

	public String[] getRequests(String url) {
		// Same pattern as getUrls, limited to one url and returning its distinct uids.
		Cursor cursor = mDatabase.query(true, TBL_NAME, new String[]{KEY_UID}, KEY_URL + " = ?", new String[]{url}, null, null, KEY_ID + " DESC", null);
		String[] response = new String[0];
		if (cursor != null && !cursor.isClosed()) {
			response = new String[cursor.getCount()];
			for (int counter = 0; cursor.moveToNext(); counter++) {
				response[counter] = getUID(cursor);
			}
			cursor.close();
		}
		return response;
	}

	public LinkedHashMap<String, String> getRequest(String uid) {
		// Rows come in ascending _id order, so the LinkedHashMap keeps write order. Only uid
		// filters, so if one uid has the same key under two urls, the later row overwrites the
		// earlier in the map.
		Cursor cursor = mDatabase.query(TBL_NAME, new String[]{KEY_ID, KEY_KEY, KEY_DATA}, KEY_UID + " = ?", new String[]{uid}, null, null, KEY_ID, null);
		LinkedHashMap<String, String> response = new LinkedHashMap<>(0);
		if (cursor != null && !cursor.isClosed()) {
			response = new LinkedHashMap<>(cursor.getCount());
			while (cursor.moveToNext()) {
				response.put(getKey(cursor), getData(cursor));
			}
			cursor.close();
		}
		return response;
	}

	public long getRequestDate(String uid) {
		// The "Request start" row's data is parsed as a long; with limit "1" at most one row is
		// read. No such row leaves 0, and non-numeric data makes Long.valueOf throw
		// NumberFormatException.
		Cursor cursor = mDatabase.query(true, TBL_NAME, new String[]{KEY_DATA}, KEY_UID + " = ? AND " + KEY_KEY + " = ?", new String[]{uid, "Request start"}, null, null, null, "1");
		long response = 0;
		if (cursor != null && !cursor.isClosed()) {
			while (cursor.moveToNext()) {
				response = Long.valueOf(getData(cursor));
			}
			cursor.close();
		}
		return response;
	}

	public int getRequestCount(String url) {
		// COUNT always returns one row, so the loop runs once; the alias lets getCount find the
		// value by name. E.g. uids a, a, b under one url give 2.
		Cursor cursor = mDatabase.rawQuery("SELECT COUNT(DISTINCT " + KEY_UID + ") AS " + CONST_KEY_COUNT + " FROM " + TBL_NAME + " WHERE " + KEY_URL + " = ?", new String[]{url});
		int response = 0;
		if (cursor != null && !cursor.isClosed()) {
			while (cursor.moveToNext()) {
				response = getCount(cursor);
			}
			cursor.close();
		}
		return response;
	}

	public static int getCount(Cursor c) {
		return c.getInt(c.getColumnIndex(CONST_KEY_COUNT));
	}

	public static int getId(Cursor c) {
		return c.getInt(c.getColumnIndex(KEY_ID));
	}

	public static String getURL(Cursor c) {
		return c.getString(c.getColumnIndex(KEY_URL));
	}

	public static String getUID(Cursor c) {
		return c.getString(c.getColumnIndex(KEY_UID));
	}

	public static String getKey(Cursor c) {
		return c.getString(c.getColumnIndex(KEY_KEY));
	}

	public static String getData(Cursor c) {
		return c.getString(c.getColumnIndex(KEY_DATA));
	}
}
