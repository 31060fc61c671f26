/*
 * Declares a Room database at schema version 2 over the track_log and sls_config tables, exposing
 * one data-access object per table, with schema export turned off.
 */
package com.zalrevio.plugin.white_screen_tracker.db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import com.zalrevio.plugin.white_screen_tracker.entity.SLSConfig;
import com.zalrevio.plugin.white_screen_tracker.entity.TrackLog;

@Database(entities = { TrackLog.class, SLSConfig.class }, version = 2, exportSchema = false)
public abstract class DB extends RoomDatabase {

    public abstract TrackLogDao trackLogDao();

    public abstract SLSConfigDao slsConfigDao();

}
