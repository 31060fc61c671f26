/*
 * Stand-in for the log service SDK (com.aliyun.sls.android.sdk), which no registry here serves:
 * a small working replacement with only the members this app calls.
 */
package com.aliyun.sls.android.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps log records in the SQLite table sls_log until they are uploaded.
 */
public class SLSDatabaseManager {
    private static final SLSDatabaseManager INSTANCE = new SLSDatabaseManager();
    private static final String TABLE = "sls_log";

    private SQLiteOpenHelper helper;

    public static SLSDatabaseManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setupDB(Context context) {
        helper = new SQLiteOpenHelper(context, "sls_log.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " source TEXT, content TEXT, timestamp INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized void insertRecordIntoDB(LogEntity entity) {
        ContentValues values = new ContentValues();
        values.put("source", entity.getSource());
        values.put("content", entity.getContent());
        values.put("timestamp", entity.getTimestamp());
        helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Up to limit records in insertion order, skipping the first offset.
     */
    public synchronized List<LogEntity> queryRecordFromDB(int limit, int offset) {
        List<LogEntity> entities = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT source, content, timestamp FROM " + TABLE + " ORDER BY id LIMIT ? OFFSET ?",
                new String[]{String.valueOf(limit), String.valueOf(offset)})) {
            while (cursor.moveToNext()) {
                LogEntity entity = new LogEntity();
                entity.setSource(cursor.getString(0));
                entity.setContent(cursor.getString(1));
                entity.setTimestamp(cursor.getLong(2));
                entities.add(entity);
            }
        }
        return entities;
    }

    public synchronized void deleteAll() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }
}
