/*
 * Drives BaiduMapLocationPlugin's getCurrentPosition through Cordova execute on a DaemonActivity,
 * with permissions and the LocationManager's last known GPS fix set through Robolectric shadows.
 * Calls made before the main looper runs must each be answered exactly once, from the last known
 * fix or with errCode 62 when there is none. A refused or cancelled permission request answers
 * errCode 1100. Overlapping calls are kept apart by request code: cancelling the second request
 * answers only the second call, and granting the first request later answers the first.
 */
package com.zalrevio.plugin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.plugin.BaiduMapLocationPlugin;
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
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BaiduMapLocationTest {
    /**
     * Granted up front by the tests that should not trigger a permission request; the permission
     * tests leave them ungranted so a request is made.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ActivityController<DaemonActivity> controller;
    private BaiduMapLocationPlugin plugin;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        plugin = AppTestSupport.plugin(controller.get(), "BaiduMapLocationPlugin");
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        AppTestSupport.resetProcessState();
    }

    /**
     * Starts one call and returns its recorder without waiting; the tests read its answers later.
     */
    private Recorder locate() throws Exception {
        Recorder recorder = new Recorder();
        plugin.execute("getCurrentPosition", new JSONArray(), recorder);
        return recorder;
    }

    @Test
    public void twoQueuedCallsGetTheLastKnownGpsPosition() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(22.54);
        gps.setLongitude(114.06);
        gps.setAltitude(12);
        gps.setAccuracy(8);
        LocationManager manager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider gets a last known fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);

        Recorder first = locate();
        Recorder second = locate();
        // Runs the queued main-thread work. Both calls must be answered by then, each exactly
        // once.
        shadowOf(Looper.getMainLooper()).idle();
        for (Recorder recorder : new Recorder[]{first, second}) {
            JSONObject position = new JSONObject(recorder.lastMessage());
            assertEquals(22.54, position.getDouble("latitude"), 1e-9);
            assertEquals(114.06, position.getDouble("longitude"), 1e-9);
            assertEquals(12, position.getDouble("altitude"), 1e-9);
            // The fix is reported with locationType 61, and its accuracy appears as
            // horizontalAccuracy under extra.
            assertEquals(61, position.getJSONObject("extra").getInt("locationType"));
            assertEquals(8, position.getJSONObject("extra").getDouble("horizontalAccuracy"), 1e-9);
            assertEquals(1, recorder.results.size());
        }
    }

    @Test
    public void noPositionAnswersEveryCallWithTheError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // No fix is set, so both queued calls must get errCode 62 as an error.
        Recorder first = locate();
        Recorder second = locate();
        shadowOf(Looper.getMainLooper()).idle();
        for (Recorder recorder : new Recorder[]{first, second}) {
            assertTrue(recorder.lastIsError());
            assertEquals(62, new JSONObject(recorder.lastMessage()).getInt("errCode"));
        }
    }

    @Test
    public void overlappingCallsGetNoPositionUntilThePermissionIsGranted() throws Exception {
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(22.54);
        LocationManager manager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);

        Recorder first = locate();
        // Captured before the second call overwrites it, so this request code can be answered
        // later.
        ShadowActivity.PermissionsRequest firstRequest = shadowOf(controller.get()).getLastRequestedPermission();
        Recorder second = locate();
        // Android cancels the overlapping request with empty results
        ShadowActivity.PermissionsRequest secondRequest = shadowOf(controller.get()).getLastRequestedPermission();
        // Empty arrays answer only the second request code, as a cancelled request would.
        controller.get().onRequestPermissionsResult(secondRequest.requestCode, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1100, new JSONObject(second.lastMessage()).getInt("errCode"));
        // The first call is still waiting for its own request.
        assertTrue(first.results.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so this grants every
        // requested permission.
        int[] results = new int[firstRequest.requestedPermissions.length];
        controller.get().onRequestPermissionsResult(firstRequest.requestCode, firstRequest.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(22.54, new JSONObject(first.lastMessage()).getDouble("latitude"), 1e-9);
        // The second call is not answered a second time.
        assertEquals(1, second.results.size());
    }

    @Test
    public void refusedPermissionAnswersPermissionDenied() throws Exception {
        Recorder recorder = locate();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission denied.
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The error is checked without idling the looper, so it must arrive within
        // onRequestPermissionsResult.
        assertTrue(recorder.lastIsError());
        assertEquals(1100, new JSONObject(recorder.lastMessage()).getInt("errCode"));
    }
}
