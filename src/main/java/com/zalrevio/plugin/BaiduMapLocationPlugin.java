/*
 * Cordova plugin that answers getCurrentPosition with a location from LocationHelper. Each
 * request's callback is queued, phone-state, location and storage permissions are requested, and
 * on grant one shared LocationHelper is started. Whenever it reports a fix or an error, every
 * queued callback gets that result and the queue is emptied, so overlapping requests share one
 * answer.
 */
package com.zalrevio.plugin;

import android.Manifest;

import com.zalrevio.baidu_map_location.LocationHelper;
import com.zalrevio.baidu_map_location.LocationListener;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PermissionRequester;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduMapLocationPlugin extends BaseCordovaPlugin {
    private LocationHelper locationHelper;
    private List<CallbackWrapper> callbacks;

    public BaiduMapLocationPlugin() {
        callbacks = new ArrayList<>();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        if ("getCurrentPosition".equals(action)) {
            callbacks.add(callback);
            requestPermission(callback, new PermissionRequester.Callback() {
                @Override
                public void denied() {
                    // Only this request leaves the queue; other requests stay queued for a
                    // location.
                    callbacks.remove(callback);
                }

                @Override
                public void granted() {
                    // Created on the first grant and reused afterwards; each grant still calls
                    // start with a fresh listener.
                    if (locationHelper == null) {
                        locationHelper = new LocationHelper(activity);
                    }
                    locationHelper.start(new LocationListener() {
                        @Override
                        public void onReceiveLocation(JSONObject success) {
                            for (CallbackWrapper c : callbacks) {
                                if (c != null) {
                                    c.success(success);
                                }
                            }
                            // Each callback is answered once; requests queued after this point
                            // wait for a later report.
                            callbacks.clear();
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            for (CallbackWrapper c : callbacks) {
                                if (c != null) {
                                    c.error(errCode, errMsg);
                                }
                            }
                            callbacks.clear();
                        }
                    });
                }
            }, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // The helper exists only if some request was granted, hence the null check before stopping
        // it.
        if (locationHelper != null) {
            locationHelper.stop();
        }
        super.onDestroy();
    }
}
