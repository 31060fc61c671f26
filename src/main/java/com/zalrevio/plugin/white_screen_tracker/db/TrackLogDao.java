/*
 * Data access for track_log: an insert that returns the row id, deletion and counting by logId,
 * and a read of every stored row.
 */
package com.zalrevio.plugin.white_screen_tracker.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.zalrevio.plugin.white_screen_tracker.entity.TrackLog;

import java.util.List;

@Dao
public interface TrackLogDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(TrackLog trackLog);

    @Query("DELETE FROM track_log WHERE logId = :logId")
    void deleteWithId(long logId);

    /**
     * logId is the primary key, so the count is 0 or 1.
     */
    @Query("SELECT count(*) FROM track_log WHERE logId = :logId")
    int getCountWithId(long logId);

    @Query("SELECT * FROM track_log")
    List<TrackLog> getTrackLogs();

}
