/*
 * Wraps the device accelerometer: start stores a callback and registers this object with the
 * default accelerometer at the UI delay rate, and stop unregisters it. Each sensor event passes x,
 * y and z to the callback, but only while the last accuracy reported for the accelerometer is at
 * least medium. The isRegistered flag is shared by start and stop so that registration happens at
 * most once at a time. vibrate uses the same context to run the phone's vibrator.
 */
package com.zalrevio.plugin.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

public class AccelerometerMgr implements SensorEventListener {
    private Context context;
    private final SensorManager sensorManager;
    /**
     * Guards start and stop, so repeated start calls register only once and stop only unregisters
     * after a successful registration.
     */
    private boolean isRegistered = false;
    private OnAccelerometerChanged onAccelerometerChanged;
    /**
     * Starts at medium so events pass before any accuracy report arrives; onAccuracyChanged
     * replaces it afterwards.
     */
    private int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;


    public AccelerometerMgr(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * 开始监听传感器变化
     */
    public void start(OnAccelerometerChanged change) {
        // The callback is replaced even when already registered, so a second start swaps the
        // receiver without registering again.
        this.onAccelerometerChanged = change;
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // On a device without an accelerometer nothing is registered and the callback never
            // fires.
            if (sensor != null && !isRegistered) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
                isRegistered = true;
            }
        }
    }

    /**
     * 停止监听传感器变化
     */
    public void stop() {
        if (isRegistered) {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);

            }
            isRegistered = false;
        }
    }

    /**
     * 震动手机
     */
    public void vibrate(long millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(millis);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        // Accuracy constants rise from unreliable through low, medium and high, so a low accuracy
        // of 1 fails 1 >= 2 and the event is dropped.
        if (type == Sensor.TYPE_ACCELEROMETER && accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            float[] values = event.values;
            if (onAccelerometerChanged != null) {
                // values holds acceleration along the x, y and z axes in m/s².
                onAccelerometerChanged.onChanged(values[0], values[1], values[2]);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        int type = sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            this.accuracy = accuracy;
        }

    }

    /**
     * 重力加速度变化回调
     */
    public interface OnAccelerometerChanged {
        void onChanged(float x, float y, float z);
    }
}
