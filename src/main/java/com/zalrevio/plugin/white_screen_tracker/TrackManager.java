/*
 * Process-wide singleton that stamps tracking events with the current startup session and hands
 * them to a background TrackWorker. It holds the Room database, the session's StartupInfo and a
 * lazily made worker. initDb must be called before the first record or uploadStoreLogs call,
 * because the worker keeps the db reference it had when it was created.
 */
package com.zalrevio.plugin.white_screen_tracker;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.os.Build;

import com.zalrevio.core.utils.DeviceIdentifier;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.plugin.white_screen_tracker.db.DB;
import com.zalrevio.plugin.white_screen_tracker.entity.StartupInfo;
import com.zalrevio.plugin.white_screen_tracker.entity.TrackLog;
import com.zalrevio.plugin.white_screen_tracker.util.Utils;

import java.util.UUID;

public class TrackManager {

    /**
     * Volatile so that double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile TrackManager trackManager;

    private StartupInfo startupInfo;
    private DB db;

    private TrackManager() {
    }

    public static TrackManager getInstance() {
        if (trackManager == null) {
            synchronized (TrackManager.class) {
                if (trackManager == null)
                    trackManager = new TrackManager();
            }
        }
        return trackManager;
    }

    void initDb(Context context) {
        // A schema version change drops the stored logs instead of migrating them. Main-thread
        // queries are allowed, for example uploadStoreLogs reads rows on the caller's thread.
        db = Room.databaseBuilder(context, DB.class, "white_screen_track.db")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();
    }

    /**
     * Each call replaces the session. The id is an uppercase random UUID, and model, OS release
     * and manufacturer are lowercased.
     */
    void initStartupInfo(Context context) {
        startupInfo = new StartupInfo();
        startupInfo.setId(UUID.randomUUID().toString().toUpperCase());
        startupInfo.setTime(System.currentTimeMillis());
        startupInfo.setDeviceId(DeviceIdentifier.getDeviceId(context));
        startupInfo.setDeviceModel(Build.MODEL.toLowerCase());
        startupInfo.setPlatform("android");
        startupInfo.setOsVersion(Build.VERSION.RELEASE.toLowerCase());
        startupInfo.setAppVersion(SystemHelper.getVersionName(context));
        startupInfo.setManufacturer(Build.MANUFACTURER.toLowerCase());
        startupInfo.setBundleId(context.getPackageName());
        startupInfo.setNetworkType(Utils.getNetworkType(context));
    }

    private volatile TrackWorker trackWorker;

    /**
     * Built on first use with the current db. After exit, the next call starts a new worker with
     * new threads.
     */
    private TrackWorker trackWorker(Context context) {
        if (trackWorker == null)
            trackWorker = new TrackWorker(context, db);
        return trackWorker;
    }

    public void record(Context context, String tag) {
        record(context, tag, null);
    }

    public void record(Context context, String tag, String extra) {
        // Starts a session on demand if none exists yet, for example when no daemon activity was
        // created.
        if (startupInfo == null)
            initStartupInfo(context);
        TrackLog log = new TrackLog(startupInfo);
        log.setTag(tag);
        log.setTimestamp(System.currentTimeMillis());
        // Network type is read again for each log, separate from the one stored in the session.
        log.setNetworkType(Utils.getNetworkType(context));
        log.setExtra(extra);
        trackWorker(context).addLog(log);
    }

    public void uploadStoreLogs(Context context) {
        trackWorker(context).uploadStoreLogs();
    }

    /**
     * Queues the stop signal on both threads and drops the worker.
     */
    public void exit() {
        if (trackWorker != null) {
            trackWorker.exit();
            trackWorker = null;
        }
    }

    public StartupInfo getStartupInfo() {
        return startupInfo;
    }
}
