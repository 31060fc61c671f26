/*
 * Cordova plugin that feeds accelerometer readings from AccelerometerMgr to JavaScript in one of
 * two modes, chosen by shakeThreshold. A threshold of zero streams every x, y, z reading, while a
 * positive value sends an empty event only when the motion is fast enough to count as a shake. The
 * start and startEvent actions store the callback and set the mode. onChanged then reports through
 * that kept-open callback, and the threshold is carried across activity recreation in the saved
 * instance state.
 */
package com.zalrevio.plugin;

import android.os.Bundle;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.plugin.accelerometer.AccelerometerMgr;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccelerometerPlugin extends BaseCordovaPlugin implements
        AccelerometerMgr.OnAccelerometerChanged {
    private CallbackWrapper eventCallback;
    private AccelerometerMgr accelerometerMgr;
    private long shakeThreshold;
    private float lastX;
    private float lastY;
    private float lastZ;
    /**
     * Starts at 3000 rather than a real timestamp, so the first shake-mode reading sees a huge
     * time gap, gives a near-zero speed and only records the baseline x, y, z.
     */
    private long lastUpdateTime = 3000;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        accelerometerMgr = new AccelerometerMgr(activity);
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        switch (action) {
            case "start":
                eventCallback = callback;
                shakeThreshold = 0;

                if (accelerometerMgr != null) {
                    accelerometerMgr.start(this);
                }
                break;
            case "startEvent":
                eventCallback = callback;
                JSONObject params = args.optJSONObject(0);
                if (params == null) {
                    params = new JSONObject();
                }
                shakeThreshold = params.optLong("shakeThreshold", 3000);

                if (accelerometerMgr != null) {
                    accelerometerMgr.start(this);
                }
                break;
            case "stop":
                if (accelerometerMgr != null) {
                    accelerometerMgr.stop();
                    callback.success();
                }
                break;
            case "vibration":
                if (accelerometerMgr != null) {
                    accelerometerMgr.vibrate(300);
                    callback.success();
                }
                break;
            default:
                callback.defError("not support " + action);
                break;
        }

        // Returns true for every action, including unknown ones, which are answered through
        // defError.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (state != null) {
            state.putLong("shakeThreshold", shakeThreshold);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        if (state != null) {
            // getLong gives 0 when the key is absent, which puts onChanged back into raw-reading
            // mode.
            shakeThreshold = state.getLong("shakeThreshold");
        }
    }

    @Override
    public void onChanged(float x, float y, float z) {
        if (shakeThreshold > 0) {
            long now = System.currentTimeMillis();
            long diffTime = now - lastUpdateTime;
            // Readings less than 70 ms after the last accepted one are dropped without moving the
            // baseline, so each delta spans at least 70 ms.
            if (diffTime < 70) {
                return;
            }
            lastUpdateTime = now;
            float deltaX = x - lastX;
            float deltaY = y - lastY;
            float deltaZ = z - lastZ;
            lastX = x;
            lastY = y;
            lastZ = z;

            // Speed is the length of the change vector per millisecond, scaled by 10000. A change
            // of (15, 20, 0) over 80 ms gives 25 / 80 * 10000 = 3125, which meets the default 3000
            // and fires; the same change over 100 ms gives 2500 and does not.
            double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / diffTime
                    * 10000;
            if (speed >= shakeThreshold) {
                eventCallback.keep(true).success();
            }
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("x", x);
                json.put("y", y);
                json.put("z", z);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventCallback.keep(true).success(json);
        }
    }
}
