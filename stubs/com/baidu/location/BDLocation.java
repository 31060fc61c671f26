/*
 * Stand-in for the Baidu location SDK, a device and remote location service that can't be had
 * here. It lets the app run: start() takes the device's last known position from Android's
 * LocationManager (GPS, else network) and reports it as a GPS or network result, or reports
 * TypeCriteriaException when there is none.
 */
package com.baidu.location;

/**
 * One location result: its type code and the position. The address fields stay null (no
 * geocoding service here).
 */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    private int locType;
    private double latitude;
    private double longitude;
    private double altitude;
    private float radius;

    BDLocation(int locType) {
        this.locType = locType;
    }

    BDLocation(int locType, android.location.Location location) {
        this(locType);
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        radius = location.getAccuracy();
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getRadius() {
        return radius;
    }

    public String getAddrStr() {
        return null;
    }

    public String getCountry() {
        return null;
    }

    public String getProvince() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getStreet() {
        return null;
    }

    public String getStreetNumber() {
        return null;
    }
}
