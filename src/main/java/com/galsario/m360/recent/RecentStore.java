/*
 * Keeps recent receivers in one SQLite table that DatabaseHelper creates the first time open()
 * reaches the database. Each entry goes in through toValues and comes back through read, which
 * takes columns by position in COLUMNS order, so those two methods and the array must change
 * together. The UNIQUE device_id column is the key for findByDeviceId and update, and it makes a
 * second insert of the same id fail. getRecent ranks rows by use count, then by last seen, and
 * every query runs on the database that open() set.
 */
package com.galsario.m360.recent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galsario.m360.recent.dao.RecentDeviceEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The receivers that sessions were started with, in the app's SQLite database, one row per
 * device id. open() before use, close() after.
 */
public class RecentStore {

    private static final String DATABASE_NAME = "recent.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE = "recent_device";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_DEVICE_ID = "device_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_VIDEO_PORT = "video_port";
    private static final String COLUMN_AUDIO_PORT = "audio_port";
    private static final String COLUMN_PASSWORD_REQUIRED = "password_required";
    private static final String COLUMN_USE_COUNT = "use_count";
    private static final String COLUMN_LAST_SEEN = "last_seen";

    /**
     * Query projection whose order fixes the positions read() uses, 0 for device id through 7 for
     * last seen; it leaves out _id, so no caller gets the row id back from a query.
     */
    private static final String[] COLUMNS = {
            COLUMN_DEVICE_ID, COLUMN_NAME, COLUMN_ADDRESS, COLUMN_VIDEO_PORT, COLUMN_AUDIO_PORT,
            COLUMN_PASSWORD_REQUIRED, COLUMN_USE_COUNT, COLUMN_LAST_SEEN
    };

    private final DatabaseHelper helper;
    /**
     * Null until open() and again after close(); every query, insert and update goes through it,
     * so calling them outside that window throws NullPointerException.
     */
    private SQLiteDatabase database;

    public RecentStore(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void open() {
        // SQLiteOpenHelper opens or creates the file here and runs onCreate when the file is new.
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
        database = null;
    }

    /**
     * At most max entries, the most used first; equal counts put the most recently seen first.
     */
    public List<RecentDeviceEntry> getRecent(int max) {
        List<RecentDeviceEntry> entries = new ArrayList<RecentDeviceEntry>();
        // The limit goes in as text, and max 0 gives an empty list. With rows (count 3, seen 100),
        // (3, 200) and (1, 900) and max 2, the result is (3, 200) then (3, 100).
        Cursor cursor = database.query(TABLE, COLUMNS, null, null, null, null,
                COLUMN_USE_COUNT + " DESC, " + COLUMN_LAST_SEEN + " DESC", String.valueOf(max));
        try {
            while (cursor.moveToNext()) {
                entries.add(read(cursor));
            }
        } finally {
            // Closed in finally so the cursor is released even when read throws.
            cursor.close();
        }
        return entries;
    }

    /**
     * The stored entry with this device id, or null.
     */
    public RecentDeviceEntry findByDeviceId(String deviceId) {
        // The id is bound through ?, not spliced into the SQL, and the UNIQUE column allows at
        // most one match.
        Cursor cursor = database.query(TABLE, COLUMNS, COLUMN_DEVICE_ID + " = ?", new String[] {deviceId},
                null, null, null);
        try {
            return cursor.moveToFirst() ? read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores a new entry. Returns the row id, or -1 when it was not stored (as when its device id
     * is already stored).
     */
    public long insert(RecentDeviceEntry entry) {
        return database.insert(TABLE, null, toValues(entry));
    }

    /**
     * Writes every field of the entry to the row with its device id. Returns the rows changed.
     */
    public int update(RecentDeviceEntry entry) {
        // Returns 0 when no row has the id, as update never adds one.
        return database.update(TABLE, toValues(entry), COLUMN_DEVICE_ID + " = ?", new String[] {entry.getDeviceId()});
    }

    private static ContentValues toValues(RecentDeviceEntry entry) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DEVICE_ID, entry.getDeviceId());
        values.put(COLUMN_NAME, entry.getName());
        values.put(COLUMN_ADDRESS, entry.getAddress());
        values.put(COLUMN_VIDEO_PORT, entry.getVideoPort());
        values.put(COLUMN_AUDIO_PORT, entry.getAudioPort());
        // SQLite has no boolean type, so this is stored as 1 or 0; read turns any nonzero value
        // back into true.
        values.put(COLUMN_PASSWORD_REQUIRED, entry.isPasswordRequired() ? 1 : 0);
        values.put(COLUMN_USE_COUNT, entry.getUseCount());
        values.put(COLUMN_LAST_SEEN, entry.getLastSeen());
        return values;
    }

    private static RecentDeviceEntry read(Cursor cursor) {
        RecentDeviceEntry entry = new RecentDeviceEntry();
        entry.setDeviceId(cursor.getString(0));
        entry.setName(cursor.getString(1));
        entry.setAddress(cursor.getString(2));
        entry.setVideoPort(cursor.getInt(3));
        entry.setAudioPort(cursor.getInt(4));
        entry.setPasswordRequired(cursor.getInt(5) != 0);
        entry.setUseCount(cursor.getInt(6));
        entry.setLastSeen(cursor.getLong(7));
        return entry;
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // device_id is NOT NULL, so an entry whose id was set to null fails to insert; the
            // defaults only apply to columns left out, and toValues always fills all eight.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_DEVICE_ID + " TEXT NOT NULL UNIQUE, "
                    + COLUMN_NAME + " TEXT DEFAULT '', "
                    + COLUMN_ADDRESS + " TEXT DEFAULT '', "
                    + COLUMN_VIDEO_PORT + " INTEGER NOT NULL DEFAULT 0, "
                    + COLUMN_AUDIO_PORT + " INTEGER NOT NULL DEFAULT 0, "
                    + COLUMN_PASSWORD_REQUIRED + " INTEGER NOT NULL DEFAULT 0, "
                    + COLUMN_USE_COUNT + " INTEGER NOT NULL DEFAULT 0, "
                    + COLUMN_LAST_SEEN + " INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
