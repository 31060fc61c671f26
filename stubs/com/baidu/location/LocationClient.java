/*
 * Stand-in for the Baidu location SDK, a device and remote location service that can't be had
 * here. It lets the app run: start() takes the device's last known position from Android's
 * LocationManager (GPS, else network) and reports it as a GPS or network result, or reports
 * TypeCriteriaException when there is none.
 */
package com.baidu.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Locates once per start() and reports to the registered listeners on the main thread.
 */
public class LocationClient {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    @SuppressLint("MissingPermission")
    public void start() {
        started = true;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = option.openGps && manager != null ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        Location network = manager == null ? null : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        final BDLocation result = gps != null ? new BDLocation(BDLocation.TypeGpsLocation, gps)
                : network != null ? new BDLocation(BDLocation.TypeNetWorkLocation, network)
                : new BDLocation(BDLocation.TypeCriteriaException);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!started) return;
                for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(result);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }
}
