/*
 * Data access for sls_config: an insert that replaces any row with the same id, a delete of all
 * rows, and a read of a single row.
 */
package com.zalrevio.plugin.white_screen_tracker.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.zalrevio.plugin.white_screen_tracker.entity.SLSConfig;

@Dao
public interface SLSConfigDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SLSConfig slsConfig);

    @Query("DELETE FROM sls_config")
    void clear();

    /**
     * Returns null on an empty table.
     */
    @Query("SELECT * FROM sls_config LIMIT 1")
    SLSConfig getSLSConfig();

}
