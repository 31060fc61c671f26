/*
 * Tests AccelerometerPlugin through execute, against a fake accelerometer that setUp adds to
 * Robolectric's SensorManager before DaemonActivity is created. sense() sends one x, y, z reading
 * to every registered listener. The tests cover streaming readings until stop, a vibration, the
 * shake threshold, and keeping the threshold across activity recreation.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.testutil.AppTestSupport;
import com.zalrevio.testutil.AppTestSupport.Recorder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerPluginTest {
    private ActivityController<DaemonActivity> controller;
    private SensorManager sensorManager;
    private Sensor sensor;

    @Before
    public void setUp() {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the activity is built, so it is already present whenever the
        // plugin looks for an accelerometer.
        sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(sensor);
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        AppTestSupport.resetProcessState();
    }

    private void sense(float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build());
    }

    @Test
    public void startStreamsReadingsStopAndVibrate() throws Exception {
        AccelerometerPlugin plugin = AppTestSupport.plugin(controller.get(), "AccelerometerPlugin");
        Recorder stream = new Recorder();
        plugin.execute("start", new JSONArray(), stream);
        sense(1f, 2f, 3f);
        // Each reading arrives as a JSON object with its values under x, y and z; a y of 2 shows
        // the middle value landed in y. keepCallback true keeps the stream open for further
        // readings.
        JSONObject reading = new JSONObject(stream.lastMessage());
        assertEquals(2.0, reading.getDouble("y"), 0.001);
        assertTrue(stream.last().getKeepCallback());

        Recorder stop = new Recorder();
        plugin.execute("stop", new JSONArray(), stop);
        assertEquals(1, stop.results.size());
        // stop answers exactly once and unregisters the plugin's listener, leaving SensorManager
        // with none.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());

        plugin.execute("vibration", new JSONArray(), new Recorder());
        Vibrator vibrator = (Vibrator) controller.get().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration action runs the vibrator for 300 ms.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void startEventAnswersOnlyAShakeAtTheThreshold() throws Exception {
        AccelerometerPlugin plugin = AppTestSupport.plugin(controller.get(), "AccelerometerPlugin");
        Recorder shake = new Recorder();
        plugin.execute("startEvent", new JSONArray("[{\"shakeThreshold\": 3000}]"), shake);
        // With a threshold of 3000, a first zero reading sets a starting point. Moving x from 0 to
        // 1 then yields nothing, while jumping from 1 to 1001 yields exactly one result.
        sense(0f, 0f, 0f);
        // The sleeps put at least 100 ms of real time between one reading and the next.
        Thread.sleep(100);
        sense(1f, 0f, 0f);   // a small move: far under the threshold
        assertEquals(0, shake.results.size());
        Thread.sleep(100);
        sense(1001f, 0f, 0f);
        assertEquals(1, shake.results.size());
    }

    @Test
    public void thresholdSurvivesActivityRecreation() throws Exception {
        AccelerometerPlugin plugin = AppTestSupport.plugin(controller.get(), "AccelerometerPlugin");
        plugin.execute("startEvent", new JSONArray("[{\"shakeThreshold\": 5000}]"), new Recorder());
        Bundle saved = new Bundle();
        // Saving through the activity nests the plugin's state under plugin and then
        // AccelerometerPlugin, which is where it is read back below.
        controller.saveInstanceState(saved);
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(DaemonActivity.class).setup(saved);
        AccelerometerPlugin recreated = AppTestSupport.plugin(controller.get(), "AccelerometerPlugin");
        Bundle pluginState = saved.getBundle("plugin").getBundle("AccelerometerPlugin");
        // The nested bundle is handed to the new instance directly. The threshold is then read
        // back through onSaveInstanceState as a long.
        recreated.onRestoreStateForActivityResult(pluginState, new Recorder());
        assertEquals(5000, recreated.onSaveInstanceState().getLong("shakeThreshold"));
    }
}
