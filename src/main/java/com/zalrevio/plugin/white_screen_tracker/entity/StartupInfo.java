/*
 * Holds the facts shared by all events of one launch: the launch id and time, and the device, OS,
 * app and network details. It is not an entity itself. Its fields become columns of track_log
 * because TrackLog extends it, so the ColumnInfo names here are those table's column names.
 * TrackLog's copy constructor copies each field, and TrackLog.toSLSLog sends each one under a key
 * equal to its column name.
 */
package com.zalrevio.plugin.white_screen_tracker.entity;

import android.arch.persistence.room.ColumnInfo;

/**
 * What one launch is: its id and time, and the device and app it runs on. Handed to the page as
 * window.startupInfo, and copied into every TrackLog of the launch.
 */
public class StartupInfo {
    /**
     * Identifies the launch, not a single event. Every TrackLog copied from this info carries the
     * same id, and the row key is TrackLog.logId.
     */
    private String id;
    /**
     * TrackLog.toSLSLog sends this as decimal text.
     */
    private long time;
    /**
     * A new field here reaches the uploaded logs only if the TrackLog copy constructor and
     * TrackLog.toSLSLog are extended to carry it as well.
     */
    @ColumnInfo(name = "device_id")
    private String deviceId;
    @ColumnInfo(name = "device_model")
    private String deviceModel;
    /**
     * Has no ColumnInfo, so its column is named platform, like manufacturer below.
     */
    private String platform;
    @ColumnInfo(name = "os_version")
    private String osVersion;
    @ColumnInfo(name = "app_version")
    private String appVersion;
    private String manufacturer;
    @ColumnInfo(name = "bundle_id")
    private String bundleId;
    @ColumnInfo(name = "network_type")
    private String networkType;
    @ColumnInfo(name = "device_name")
    private String deviceName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
