/*
 * Concrete database behind DB. It builds the SQLite open helper, whose callback creates, drops and
 * verifies both tables, and registers the two tables with the invalidation tracker. It empties
 * both tables in one transaction and then compacts the file. It lazily hands out a single DAO per
 * table. RoomDatabase calls createOpenHelper and createInvalidationTracker itself, and the DAOs
 * run every transaction and query through this object.
 */
package com.zalrevio.plugin.white_screen_tracker.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class DB_Impl extends DB {
    /**
     * Volatile so that a DAO published inside the synchronized block is seen fully built by
     * threads that read it on the unlocked fast path.
     */
    private volatile TrackLogDao _trackLogDao;

    private volatile SLSConfigDao _sLSConfigDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(2) must match the version in DB's @Database annotation. RoomOpenHelper compares
        // the two hash strings passed at the end with the hash stored in room_master_table when
        // the file opens, and fails if neither matches.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // time and timestamp are NOT NULL because TrackLog holds them as primitives. logId
                // is AUTOINCREMENT, so SQLite never reuses the id of a deleted row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `track_log` (`logId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT, `time` INTEGER NOT NULL, `device_id` TEXT, `device_model` TEXT, `platform` TEXT, `network_type` TEXT, `os_version` TEXT, `app_version` TEXT, `manufacturer` TEXT, `bundle_id` TEXT, `device_name` TEXT, `tag` TEXT, `tenantCode` TEXT, `timestamp` INTEGER NOT NULL, `extra` TEXT)");
                // id is a plain primary key without AUTOINCREMENT, so the id of an inserted row
                // decides which existing row a REPLACE overwrites.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `sls_config` (`id` INTEGER NOT NULL, `project` TEXT, `log_store` TEXT, `endpoint` TEXT, `access_key_secret` TEXT, `access_key_id` TEXT, `expiration` TEXT, `security_token` TEXT, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id 42 combined with INSERT OR REPLACE keeps exactly one identity row,
                // which RoomOpenHelper reads back on later opens.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"355718b33b71ef2a79efb93f55f5a10b\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops only the two entity tables; room_master_table is not touched here.
                _db.execSQL("DROP TABLE IF EXISTS `track_log`");
                _db.execSQL("DROP TABLE IF EXISTS `sls_config`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks holds callbacks added through the database builder and is null when
                // none were added.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stored before the user callbacks run, so that an onOpen callback querying
                // through this object finds an open database; the tracker is set up on the same
                // connection.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Runs after migrations. It builds the schema the entities expect and compares it
                // with what TableInfo.read finds in the file. In each Column the boolean means NOT
                // NULL, and the last number is the 1-based primary key position, with 0 meaning
                // the column is not part of the key.
                final HashMap<String, TableInfo.Column> _columnsTrackLog = new HashMap<String, TableInfo.Column>(16);
                _columnsTrackLog.put("logId", new TableInfo.Column("logId", "INTEGER", true, 1));
                _columnsTrackLog.put("id", new TableInfo.Column("id", "TEXT", false, 0));
                _columnsTrackLog.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
                _columnsTrackLog.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0));
                _columnsTrackLog.put("device_model", new TableInfo.Column("device_model", "TEXT", false, 0));
                _columnsTrackLog.put("platform", new TableInfo.Column("platform", "TEXT", false, 0));
                _columnsTrackLog.put("network_type", new TableInfo.Column("network_type", "TEXT", false, 0));
                _columnsTrackLog.put("os_version", new TableInfo.Column("os_version", "TEXT", false, 0));
                _columnsTrackLog.put("app_version", new TableInfo.Column("app_version", "TEXT", false, 0));
                _columnsTrackLog.put("manufacturer", new TableInfo.Column("manufacturer", "TEXT", false, 0));
                _columnsTrackLog.put("bundle_id", new TableInfo.Column("bundle_id", "TEXT", false, 0));
                _columnsTrackLog.put("device_name", new TableInfo.Column("device_name", "TEXT", false, 0));
                _columnsTrackLog.put("tag", new TableInfo.Column("tag", "TEXT", false, 0));
                _columnsTrackLog.put("tenantCode", new TableInfo.Column("tenantCode", "TEXT", false, 0));
                _columnsTrackLog.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
                _columnsTrackLog.put("extra", new TableInfo.Column("extra", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTrackLog = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTrackLog = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoTrackLog = new TableInfo("track_log", _columnsTrackLog, _foreignKeysTrackLog, _indicesTrackLog);
                final TableInfo _existingTrackLog = TableInfo.read(_db, "track_log");
                // Any difference in a column's type, nullability or key position throws here, so
                // changing TrackLog's fields needs a matching migration.
                if (!_infoTrackLog.equals(_existingTrackLog)) {
                    throw new IllegalStateException("Migration didn't properly handle track_log(com.zalrevio.plugin.white_screen_tracker.entity.TrackLog).\n"
                            + " Expected:\n" + _infoTrackLog + "\n"
                            + " Found:\n" + _existingTrackLog);
                }
                // Same check for sls_config; the map is sized for its eight columns.
                final HashMap<String, TableInfo.Column> _columnsSlsConfig = new HashMap<String, TableInfo.Column>(8);
                _columnsSlsConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsSlsConfig.put("project", new TableInfo.Column("project", "TEXT", false, 0));
                _columnsSlsConfig.put("log_store", new TableInfo.Column("log_store", "TEXT", false, 0));
                _columnsSlsConfig.put("endpoint", new TableInfo.Column("endpoint", "TEXT", false, 0));
                _columnsSlsConfig.put("access_key_secret", new TableInfo.Column("access_key_secret", "TEXT", false, 0));
                _columnsSlsConfig.put("access_key_id", new TableInfo.Column("access_key_id", "TEXT", false, 0));
                _columnsSlsConfig.put("expiration", new TableInfo.Column("expiration", "TEXT", false, 0));
                _columnsSlsConfig.put("security_token", new TableInfo.Column("security_token", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSlsConfig = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSlsConfig = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSlsConfig = new TableInfo("sls_config", _columnsSlsConfig, _foreignKeysSlsConfig, _indicesSlsConfig);
                final TableInfo _existingSlsConfig = TableInfo.read(_db, "sls_config");
                if (!_infoSlsConfig.equals(_existingSlsConfig)) {
                    throw new IllegalStateException("Migration didn't properly handle sls_config(com.zalrevio.plugin.white_screen_tracker.entity.SLSConfig).\n"
                            + " Expected:\n" + _infoSlsConfig + "\n"
                            + " Found:\n" + _existingSlsConfig);
                }
            }
        }, "355718b33b71ef2a79efb93f55f5a10b", "741f29f616d6856ed0926cab962cc5e2");
        // The file name comes from the builder configuration, and the callback above supplies the
        // create, upgrade and open handling.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Watches the two tables, so observers registered with the invalidation tracker can be
        // told when either one changes.
        return new InvalidationTracker(this, "track_log","sls_config");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless main-thread queries were allowed on the
        // builder, because the deletes and VACUUM below block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so a failure on the second leaves track_log
            // untouched as well.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `track_log`");
            _db.execSQL("DELETE FROM `sls_config`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after the transaction ends and asks SQLite to copy write-ahead log content into
            // the main file before compaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so the compaction is skipped while a
            // caller's outer transaction is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public TrackLogDao trackLogDao() {
        // Double-checked locking. The unlocked read serves every call after the first, and the
        // second check inside the lock keeps two racing threads from building two TrackLogDao_Impl
        // instances.
        if (_trackLogDao != null) {
            return _trackLogDao;
        } else {
            synchronized(this) {
                if(_trackLogDao == null) {
                    _trackLogDao = new TrackLogDao_Impl(this);
                }
                return _trackLogDao;
            }
        }
    }

    @Override
    public SLSConfigDao slsConfigDao() {
        // Same lazy pattern as trackLogDao on the same lock, so at most one SLSConfigDao_Impl
        // exists per database.
        if (_sLSConfigDao != null) {
            return _sLSConfigDao;
        } else {
            synchronized(this) {
                if(_sLSConfigDao == null) {
                    _sLSConfigDao = new SLSConfigDao_Impl(this);
                }
                return _sLSConfigDao;
            }
        }
    }
}
