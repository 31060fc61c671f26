/*
 * Implements SLSConfigDao over the shared database. insert binds every SLSConfig field to a
 * reusable INSERT OR REPLACE statement, clear runs a shared DELETE, and getSLSConfig maps the
 * first cursor row into a new SLSConfig. Writes run inside a database transaction. Each pooled
 * statement or query is released in a finally block, so an exception still returns it for reuse.
 */
package com.zalrevio.plugin.white_screen_tracker.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zalrevio.plugin.white_screen_tracker.entity.SLSConfig;

@SuppressWarnings("unchecked")
public class SLSConfigDao_Impl implements SLSConfigDao {
    private final RoomDatabase __db;

    /**
     * Compiles the INSERT once and reuses it for later inserts on this database.
     */
    private final EntityInsertionAdapter __insertionAdapterOfSLSConfig;

    /**
     * Holds the DELETE statement; each use must pair acquire with release.
     */
    private final SharedSQLiteStatement __preparedStmtOfClear;

    public SLSConfigDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSLSConfig = new EntityInsertionAdapter<SLSConfig>(__db) {
            @Override
            public String createQuery() {
                // The column order here fixes the bind indexes 1 to 8 used below.
                return "INSERT OR REPLACE INTO `sls_config`(`id`,`project`,`log_store`,`endpoint`,`access_key_secret`,`access_key_id`,`expiration`,`security_token`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SLSConfig value) {
                // id is a primitive, so it is bound directly. An id equal to a stored row's id
                // makes REPLACE delete that row and insert this one.
                stmt.bindLong(1, value.id);
                // Null strings go through bindNull because Android's bindString rejects a null
                // value; the same pattern repeats for each text column.
                if (value.getProject() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getProject());
                }
                if (value.getLogStore() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getLogStore());
                }
                if (value.getEndpoint() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getEndpoint());
                }
                if (value.getAccessKeySecret() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getAccessKeySecret());
                }
                if (value.getAccessKeyId() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getAccessKeyId());
                }
                if (value.getExpiration() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getExpiration());
                }
                if (value.getSecurityToken() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getSecurityToken());
                }
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM sls_config";
                return _query;
            }
        };
    }

    @Override
    public void insert(SLSConfig slsConfig) {
        // The transaction makes the insert atomic and nests inside any transaction the caller
        // already holds.
        __db.beginTransaction();
        try {
            __insertionAdapterOfSLSConfig.insert(slsConfig);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void clear() {
        // Acquired before the transaction and released in finally, so the statement is returned
        // even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClear.release(_stmt);
        }
    }

    @Override
    public SLSConfig getSLSConfig() {
        final String _sql = "SELECT * FROM sls_config LIMIT 1";
        // A pooled query object with zero bound arguments, released in finally together with the
        // cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Indexes are resolved by name once; a missing column throws IllegalArgumentException
            // instead of reading a wrong slot.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfProject = _cursor.getColumnIndexOrThrow("project");
            final int _cursorIndexOfLogStore = _cursor.getColumnIndexOrThrow("log_store");
            final int _cursorIndexOfEndpoint = _cursor.getColumnIndexOrThrow("endpoint");
            final int _cursorIndexOfAccessKeySecret = _cursor.getColumnIndexOrThrow("access_key_secret");
            final int _cursorIndexOfAccessKeyId = _cursor.getColumnIndexOrThrow("access_key_id");
            final int _cursorIndexOfExpiration = _cursor.getColumnIndexOrThrow("expiration");
            final int _cursorIndexOfSecurityToken = _cursor.getColumnIndexOrThrow("security_token");
            final SLSConfig _result;
            // Only the first row the cursor yields is mapped. With no row the result is null, so
            // callers must check it before use.
            if(_cursor.moveToFirst()) {
                _result = new SLSConfig();
                // id is a public field set directly, while the other columns go through setters; a
                // NULL text column comes back as a null string.
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.setProject(_cursor.getString(_cursorIndexOfProject));
                _result.setLogStore(_cursor.getString(_cursorIndexOfLogStore));
                _result.setEndpoint(_cursor.getString(_cursorIndexOfEndpoint));
                _result.setAccessKeySecret(_cursor.getString(_cursorIndexOfAccessKeySecret));
                _result.setAccessKeyId(_cursor.getString(_cursorIndexOfAccessKeyId));
                _result.setExpiration(_cursor.getString(_cursorIndexOfExpiration));
                _result.setSecurityToken(_cursor.getString(_cursorIndexOfSecurityToken));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
