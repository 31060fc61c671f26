/*
 * Implements TrackLogDao over the shared database. insert binds all sixteen TrackLog fields to a
 * reusable INSERT OR REPLACE and returns the row id. deleteWithId runs a shared DELETE bound to
 * one logId. The two reads map cursor rows back to a count or to TrackLog objects. Writes run
 * inside a database transaction, and every acquired statement or pooled query is released in a
 * finally block, so a failure still returns it.
 */
package com.zalrevio.plugin.white_screen_tracker.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zalrevio.plugin.white_screen_tracker.entity.TrackLog;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class TrackLogDao_Impl implements TrackLogDao {
    private final RoomDatabase __db;

    /**
     * Compiles the INSERT once per database and reuses it for each insert.
     */
    private final EntityInsertionAdapter __insertionAdapterOfTrackLog;

    /**
     * Shared DELETE statement; each use must pair acquire with release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteWithId;

    public TrackLogDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTrackLog = new EntityInsertionAdapter<TrackLog>(__db) {
            @Override
            public String createQuery() {
                // a logId of 0 becomes NULL so SQLite assigns the next autoincrement id
                return "INSERT OR REPLACE INTO `track_log`(`logId`,`id`,`time`,`device_id`,`device_model`,`platform`,`network_type`,`os_version`,`app_version`,`manufacturer`,`bundle_id`,`device_name`,`tag`,`tenantCode`,`timestamp`,`extra`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TrackLog value) {
                // Bound as a long into nullif(?, 0). A TrackLog read back with logId 7 replaces
                // row 7 in place. A logId of 0 takes a fresh id, for example 8 when 7 is the
                // highest id used so far.
                stmt.bindLong(1, value.logId);
                // Null strings take bindNull because bindString rejects null; each text column
                // below repeats this.
                if (value.getId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getId());
                }
                // time and timestamp are primitives bound directly, matching their NOT NULL
                // columns.
                stmt.bindLong(3, value.getTime());
                if (value.getDeviceId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getDeviceId());
                }
                if (value.getDeviceModel() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getDeviceModel());
                }
                if (value.getPlatform() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getPlatform());
                }
                if (value.getNetworkType() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getNetworkType());
                }
                if (value.getOsVersion() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getOsVersion());
                }
                if (value.getAppVersion() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getAppVersion());
                }
                if (value.getManufacturer() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getManufacturer());
                }
                if (value.getBundleId() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getBundleId());
                }
                if (value.getDeviceName() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getDeviceName());
                }
                if (value.getTag() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getTag());
                }
                if (value.getTenantCode() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getTenantCode());
                }
                stmt.bindLong(15, value.getTimestamp());
                if (value.getExtra() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getExtra());
                }
            }
        };
        // Query text for the shared delete; its single placeholder is bound in deleteWithId.
        this.__preparedStmtOfDeleteWithId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM track_log WHERE logId = ?";
                return _query;
            }
        };
    }

    @Override
    public long insert(TrackLog trackLog) {
        __db.beginTransaction();
        try {
            // insertAndReturnId yields the rowid, which equals logId because logId is an INTEGER
            // PRIMARY KEY. Callers can pass it to deleteWithId or getCountWithId.
            long _result = __insertionAdapterOfTrackLog.insertAndReturnId(trackLog);
            // Marked successful only after the insert returns, so an exception rolls the insert
            // back when endTransaction runs.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteWithId(long logId) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteWithId.acquire();
        __db.beginTransaction();
        try {
            // Index 1 is the only placeholder, the one in logId = ?.
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, logId);
            // Deleting a logId that has no row changes nothing and raises no error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteWithId.release(_stmt);
        }
    }

    @Override
    public int getCountWithId(long logId) {
        final String _sql = "SELECT count(*) FROM track_log WHERE logId = ?";
        // A pooled query sized for one argument; the release in finally returns it to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, logId);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _result;
            // count(*) produces one row, so column 0 holds the count. For example, a stored logId
            // 7 gives 1 and an absent one gives 0.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<TrackLog> getTrackLogs() {
        final String _sql = "SELECT * FROM track_log";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column indexes are looked up by name once, before the loop, and a missing column
            // throws.
            final int _cursorIndexOfLogId = _cursor.getColumnIndexOrThrow("logId");
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
            final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            final int _cursorIndexOfDeviceModel = _cursor.getColumnIndexOrThrow("device_model");
            final int _cursorIndexOfPlatform = _cursor.getColumnIndexOrThrow("platform");
            final int _cursorIndexOfNetworkType = _cursor.getColumnIndexOrThrow("network_type");
            final int _cursorIndexOfOsVersion = _cursor.getColumnIndexOrThrow("os_version");
            final int _cursorIndexOfAppVersion = _cursor.getColumnIndexOrThrow("app_version");
            final int _cursorIndexOfManufacturer = _cursor.getColumnIndexOrThrow("manufacturer");
            final int _cursorIndexOfBundleId = _cursor.getColumnIndexOrThrow("bundle_id");
            final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("device_name");
            final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
            final int _cursorIndexOfTenantCode = _cursor.getColumnIndexOrThrow("tenantCode");
            final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
            final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("extra");
            // Presized to the row count. An empty table returns an empty list, never null.
            final List<TrackLog> _result = new ArrayList<TrackLog>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits every row in turn.
            while(_cursor.moveToNext()) {
                final TrackLog _item;
                _item = new TrackLog();
                // logId is a public field assigned directly, while the other fields use setters;
                // NULL text columns arrive as null strings.
                _item.logId = _cursor.getLong(_cursorIndexOfLogId);
                _item.setId(_cursor.getString(_cursorIndexOfId));
                _item.setTime(_cursor.getLong(_cursorIndexOfTime));
                _item.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
                _item.setDeviceModel(_cursor.getString(_cursorIndexOfDeviceModel));
                _item.setPlatform(_cursor.getString(_cursorIndexOfPlatform));
                _item.setNetworkType(_cursor.getString(_cursorIndexOfNetworkType));
                _item.setOsVersion(_cursor.getString(_cursorIndexOfOsVersion));
                _item.setAppVersion(_cursor.getString(_cursorIndexOfAppVersion));
                _item.setManufacturer(_cursor.getString(_cursorIndexOfManufacturer));
                _item.setBundleId(_cursor.getString(_cursorIndexOfBundleId));
                _item.setDeviceName(_cursor.getString(_cursorIndexOfDeviceName));
                _item.setTag(_cursor.getString(_cursorIndexOfTag));
                _item.setTenantCode(_cursor.getString(_cursorIndexOfTenantCode));
                _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
                _item.setExtra(_cursor.getString(_cursorIndexOfExtra));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closed and released even if mapping a row throws, so neither the cursor nor the
            // pooled query leaks.
            _cursor.close();
            _statement.release();
        }
    }
}
