/*
 * Stores one start-up event as a row of track_log. It inherits the columns of StartupInfo and adds
 * a generated key and the event's tag, tenant code, time and extra text. The copy constructor
 * fills in the launch fields, and callers set the event fields. toSLSLog turns the row into the
 * Log that the log SDK uploads.
 */
package com.zalrevio.plugin.white_screen_tracker.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import com.aliyun.sls.android.sdk.model.Log;

/**
 * One start-up event, stored in track_log until it is uploaded: the launch's StartupInfo plus the
 * event's tag, tenant, time and extra text.
 */
@Entity(tableName = "track_log")
public class TrackLog extends StartupInfo {
    /**
     * Room treats 0 as unset and assigns a new key on insert, so a TrackLog built with either
     * constructor gets its key from the table.
     */
    @PrimaryKey(autoGenerate = true)
    public long logId;
    private String tag;
    private String tenantCode;
    /**
     * toSLSLog passes timestamp / 1000 to PutTime, so this value is read as milliseconds.
     */
    private long timestamp;
    private String extra;

    /**
     * Gives Room a no-argument constructor for building rows it reads back.
     */
    public TrackLog() {
    }

    /**
     * Copies each of the eleven StartupInfo fields. tag, tenantCode and extra stay null and
     * timestamp stays 0 until the caller sets them.
     */
    public TrackLog(StartupInfo info) {
        setId(info.getId());
        setTime(info.getTime());
        setDeviceId(info.getDeviceId());
        setDeviceModel(info.getDeviceModel());
        setPlatform(info.getPlatform());
        setOsVersion(info.getOsVersion());
        setAppVersion(info.getAppVersion());
        setManufacturer(info.getManufacturer());
        setBundleId(info.getBundleId());
        setNetworkType(info.getNetworkType());
        setDeviceName(info.getDeviceName());
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * The log line uploaded for this event, keyed by the column names, at the event's time.
     */
    public Log toSLSLog() {
        Log log = new Log();
        // Each key matches its track_log column name, except tenantCode, which keeps the field's
        // spelling.
        log.PutContent("id", getId());
        // The long values become decimal text, since every content value is passed as a String.
        log.PutContent("time", String.valueOf(getTime()));
        log.PutContent("device_id", getDeviceId());
        log.PutContent("device_model", getDeviceModel());
        log.PutContent("platform", getPlatform());
        log.PutContent("network_type", getNetworkType());
        log.PutContent("os_version", getOsVersion());
        log.PutContent("app_version", getAppVersion());
        log.PutContent("manufacturer", getManufacturer());
        log.PutContent("bundle_id", getBundleId());
        log.PutContent("device_name", getDeviceName());
        log.PutContent("tag", tag);
        log.PutContent("tenantCode", tenantCode);
        log.PutContent("timestamp", String.valueOf(timestamp));
        log.PutContent("extra", extra);
        // Integer division drops the milliseconds, so 12345 gives 12.
        log.PutTime(timestamp / 1000);
        return log;
    }

    @Override
    public String toString() {
        // Shows only the key, tag and extra; the launch fields are left out.
        return "TrackLog{logId=" + logId + ", tag=" + tag + ", extra=" + extra + "}";
    }
}
