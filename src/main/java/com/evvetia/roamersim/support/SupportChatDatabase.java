/*
 * Keeps the support chat's messages in one SQLite table behind a single shared helper. Messages go
 * in through toContentValues. They come back either as a raw Cursor from getAll, read with the
 * static column readers, or as a Message from getLastAnswerMessage. Each row has a local _id,
 * which addMessage copies into the Message and which updateMessage and deleteMessage match on. It
 * also has a server id_remote, which updateUnSentMessage fills in on the newest unsent row.
 */
package com.evvetia.roamersim.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvetia.roamersim.support.models.Message;

/**
 * Process-wide store of the support chat messages, in its own SQLite file.
 */
public class SupportChatDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "support_chat.db";
    /**
     * onCreate runs only when the file is first made; an existing file keeps its table until this
     * number rises and onUpgrade runs.
     */
    private static final int DB_VERSION = 1;

    private static final String TBL_NAME = "messages";
    private static final String KEY_ID = "_id";
    private static final String KEY_ID_REMOTE = "id_remote";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_INCOMING = "incoming";
    private static final String KEY_TYPE = "type";
    private static final String KEY_IS_SENT = "is_sent";
    private static final String KEY_ERROR = "error";
    private static final String KEY_BODY = "body";
    /**
     * The stored column is named is_red; changing the string would point queries at a column that
     * existing files do not have.
     */
    private static final String KEY_IS_READ = "is_red";
    private static final String KEY_IS_FROM_PUSH = "is_from_push";

    private static SupportChatDatabase instance;

    public static synchronized SupportChatDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new SupportChatDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private SupportChatDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TBL_NAME + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_ID_REMOTE + " INTEGER, " +
                KEY_TIMESTAMP + " INTEGER, " +
                KEY_INCOMING + " INTEGER, " +
                KEY_TYPE + " INTEGER, " +
                KEY_IS_SENT + " INTEGER, " +
                KEY_ERROR + " INTEGER, " +
                KEY_BODY + " TEXT, " +
                KEY_IS_READ + " INTEGER, " +
                KEY_IS_FROM_PUSH + " INTEGER" +
                " );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * All messages in display order: by time, then as stored.
     */
    public Cursor getAll() {
        // _id grows with each insert, so messages with the same timestamp stay in the order they
        // were added.
        return getAll(KEY_TIMESTAMP + ", " + KEY_ID);
    }

    public Cursor getAll(String orderBy) {
        // A null column list returns every column, which the static readers look up by name; the
        // caller owns the cursor and must close it.
        return getReadableDatabase().query(TBL_NAME, null, null, null, null, null, orderBy);
    }

    public void addMessage(Message message) {
        addMessage(message, false);
    }

    /**
     * With unique set, a message whose remote id is already stored is skipped: push and polling
     * deliver the same answer.
     */
    public void addMessage(Message message, boolean unique) {
        SQLiteDatabase db = getWritableDatabase();
        // Rows are matched on id_remote only; the table has no unique constraint, so without this
        // flag a repeated message is stored again.
        if (unique && DatabaseUtils.queryNumEntries(db, TBL_NAME, KEY_ID_REMOTE + " = ?", new String[]{String.valueOf(message.getIdRemote())}) > 0)
            return;

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value becomes
        // the message's id.
        message.setId(db.insert(TBL_NAME, null, toContentValues(message)));
    }

    public void updateMessage(Message message) {
        // Matches on the local _id, so the message must have come from addMessage or a stored row;
        // a message with id 0 updates nothing, as AUTOINCREMENT ids start at 1.
        getWritableDatabase().update(TBL_NAME, toContentValues(message), KEY_ID + " = ?", new String[]{String.valueOf(message.getId())});
    }

    public void deleteMessage(Message message) {
        getWritableDatabase().delete(TBL_NAME, KEY_ID + " = ?", new String[]{String.valueOf(message.getId())});
    }

    public void setErrorToAllUnsent() {
        ContentValues values = new ContentValues();
        values.put(KEY_ERROR, 1);
        getWritableDatabase().update(TBL_NAME, values, KEY_IS_SENT + " = 0", null);
    }

    /**
     * Marks the latest unsent message as sent, with the id and time the server gave it.
     */
    public void updateUnSentMessage(long remoteId, long time) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID_REMOTE, remoteId);
        values.put(KEY_TIMESTAMP, time);
        values.put(KEY_IS_SENT, 1);
        values.put(KEY_ERROR, 0);
        // With unsent rows _id 5 and 7, only row 7 gets the server id and time, and row 5 stays
        // unsent; with no unsent row the subquery gives NULL and nothing changes.
        getWritableDatabase().update(TBL_NAME, values,
                KEY_ID + " = (SELECT MAX(" + KEY_ID + ") FROM " + TBL_NAME + " WHERE " + KEY_IS_SENT + " = 0)", null);
    }

    public void setAllRead() {
        ContentValues values = new ContentValues();
        values.put(KEY_IS_READ, 1);
        getWritableDatabase().update(TBL_NAME, values, KEY_IS_READ + " = 0", null);
    }

    /**
     * The newest message from support, or null when there is none.
     */
    public Message getLastAnswerMessage() {
        // Only incoming rows, highest id_remote first, limited to one row, so the newest is judged
        // by server id, not by timestamp or _id.
        Cursor cursor = getReadableDatabase().query(TBL_NAME, null, KEY_INCOMING + " = 1", null, null, null, KEY_ID_REMOTE + " DESC", "1");
        Message message = null;
        if (cursor.moveToFirst()) {
            // The five-argument constructor leaves isFromPush at 0; the other flags are copied
            // afterwards.
            message = new Message(getIdRemote(cursor), getTimestamp(cursor), isIncoming(cursor), getType(cursor), getBody(cursor));
            message.setId(getId(cursor));
            message.setIsSent(isSent(cursor));
            message.setError(hasError(cursor));
            message.setIsRead(cursor.getInt(cursor.getColumnIndex(KEY_IS_READ)));
        }
        cursor.close();
        return message;
    }

    public long getUnreadMessagesCount() {
        // Only incoming rows count, so the user's own messages never raise the number.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TBL_NAME, KEY_INCOMING + " = 1 AND " + KEY_IS_READ + " = 0");
    }

    private static ContentValues toContentValues(Message message) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID_REMOTE, message.getIdRemote());
        values.put(KEY_TIMESTAMP, message.getTimestamp());
        values.put(KEY_INCOMING, message.isIncoming() ? 1 : 0);
        values.put(KEY_TYPE, message.getType());
        values.put(KEY_IS_SENT, message.getIsSent());
        values.put(KEY_ERROR, message.getError());
        values.put(KEY_BODY, message.getBody());
        values.put(KEY_IS_READ, message.getIsRead());
        values.put(KEY_IS_FROM_PUSH, message.getIsFromPush());
        return values;
    }

    /* cursor readers */

    public static long getId(Cursor cursor) {
        // Each reader looks its column up by name on the cursor's current row, so it works with
        // any query that includes the column.
        return cursor.getLong(cursor.getColumnIndex(KEY_ID));
    }

    public static long getIdRemote(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(KEY_ID_REMOTE));
    }

    public static long getTimestamp(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP));
    }

    public static boolean isIncoming(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(KEY_INCOMING)) == 1;
    }

    public static int getType(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
    }

    public static int isSent(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(KEY_IS_SENT));
    }

    public static int hasError(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(KEY_ERROR));
    }

    public static String getBody(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_BODY));
    }
}
