/*
 * Stand-in for the Baidu location SDK, a device and remote location service that can't be had
 * here. It lets the app run: start() takes the device's last known position from Android's
 * LocationManager (GPS, else network) and reports it as a GPS or network result, or reports
 * TypeCriteriaException when there is none.
 */
package com.baidu.location;

/**
 * Receives location results on the main thread.
 */
public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
