/*
 * Drives push registration and delivery through the app's real start under Robolectric. Each
 * @Config picks an Application subclass that, before CoreApplication.onCreate runs, sets the
 * maker, grants phone-state reading, writes a voice config or removes manifest keys. Tests reach
 * PushPlugin and MXgPush through a DaemonActivity built on first use and send actions with a
 * Recorder; await turns the main looper until an answer arrives. Static state in
 * CustomPushClickReceiver and VoiceHelper is cleared or read by reflection, and tearDown calls
 * AppTestSupport.resetProcessState so the next test starts fresh.
 */
package com.zalrevio.plugin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.zalrevio.core.CoreApplication;
import com.zalrevio.core.R;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.library_push_base.utils.PushReceiver;
import com.zalrevio.plugin.xgpush.CustomPushClickReceiver;
import com.zalrevio.push_xiaomi.activity.PermissionActivity;
import com.zalrevio.testutil.AppTestSupport;
import com.zalrevio.testutil.AppTestSupport.Recorder;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Vendor and XG push from the real start: the Application runs Push.init with the device maker
 * set before it, and the page calls the plugins through Cordova.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A device of the given maker on which the app may read the phone state.
     */
    abstract static class MakerApp extends CoreApplication {
        /**
         * Returns the manufacturer handed to ShadowBuild; each subclass returns one fixed value.
         */
        abstract String maker();

        @Override
        public void onCreate() {
            // Set before super.onCreate so the start, which chooses push channels by maker,
            // already sees this device's maker.
            ShadowBuild.setManufacturer(maker());
            // Granted before the start; the test with no @Config gets no grant and sees the start
            // ask for it through PermissionActivity.
            shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            super.onCreate();
        }
    }

    public static class XiaomiApp extends MakerApp {
        @Override
        String maker() {
            // A Xiaomi device registers the Xiaomi channel only, as
            // xiaomiDeviceBindsTheXiaomiToken checks.
            return "Xiaomi";
        }
    }

    public static class OppoApp extends MakerApp {
        @Override
        String maker() {
            // An OPPO device registers the OPPO channel beside Xiaomi's.
            return "OPPO";
        }

        @Override
        protected void attachBaseContext(Context base) {
            // getFilesDir needs the attached base context, so the file is written after the super
            // call and before onCreate.
            super.attachBaseContext(base);
            // the page's voice channels, as a hot update delivers them
            File config = new File(getFilesDir(), "www/voice/config.json");
            // The www/voice folder may not exist on first start; mkdirs creates it and leaves an
            // existing one alone.
            config.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(config)) {
                // One channel whose id is order; the OPPO test finds a notification channel with
                // that id and this channelName.
                out.write("[{\"channelId\": \"order\", \"channelName\": \"新订单\", \"fileName\": \"order\"}]".getBytes("UTF-8"));
            } catch (Exception e) {
                // A failed write aborts the start instead of letting a later assertion fail on a
                // missing channel.
                throw new IllegalStateException(e);
            }
        }
    }

    /** An app whose manifest lacks the Xiaomi id and key, which every start reads. */
    public static class NoXiaomiKeysApp extends CoreApplication {
        @Override
        public void onCreate() {
            // Edits Robolectric's stored package info in place, so the meta-data the start reads
            // no longer holds the two keys.
            Bundle metaData = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData;
            metaData.remove("xiaomi_app_id");
            metaData.remove("xiaomi_app_key");
            // Runs after the removal, so registration has no Xiaomi id or key and getBindInfo
            // answers the error map.
            super.onCreate();
        }
    }

    /**
     * Null until plugin() first needs it, or assigned by a test that launches DaemonActivity with
     * its own intent.
     */
    private ActivityController<DaemonActivity> controller;

    @After
    public void tearDown() throws Exception {
        // Tests that never asked for a plugin leave controller null; process state is reset either
        // way.
        if (controller != null) controller.pause().stop().destroy();
        AppTestSupport.resetProcessState();
    }

    private CordovaPlugin plugin(String feature) throws Exception {
        // Built lazily so a test can first assign controller with a launch intent and then reach
        // that same activity's plugins.
        if (controller == null) controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        return AppTestSupport.plugin(controller.get(), feature);
    }

    /**
     * Up to 100 rounds of idling the main looper and sleeping 50 ms, about five seconds; then
     * asserts that an answer came and returns the latest.
     */
    private static PluginResult await(Recorder recorder) throws InterruptedException {
        for (int i = 0; i < 100 && recorder.results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse("no answer", recorder.results.isEmpty());
        return recorder.last();
    }

    private JSONObject bindInfo() throws Exception {
        Recorder recorder = new Recorder();
        plugin("PushPlugin").execute("getBindInfo", new JSONArray(), recorder);
        return new JSONObject(await(recorder).getMessage());
    }

    @Test
    @Config(application = XiaomiApp.class)
    public void xiaomiDeviceBindsTheXiaomiToken() throws Exception {
        JSONObject info = bindInfo();
        assertEquals("com.zalrevio.core", info.getString("applicationId"));
        assertEquals("xiaomi", info.getString("manufacturer"));
        JSONObject channels = info.getJSONObject("pushChannel");
        // On a Xiaomi device the map holds only the xiaomi token, which must be non-empty.
        assertEquals(1, channels.length());
        assertFalse(channels.getString("xiaomi").isEmpty());
    }

    @Test
    @Config(application = OppoApp.class)
    public void oppoDeviceAlsoRegistersOppoAndCreatesTheVoiceChannels() throws Exception {
        JSONObject channels = bindInfo().getJSONObject("pushChannel");
        assertTrue(channels.has("xiaomi"));
        assertTrue(channels.has("oppo"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel comes from the config written in attachBaseContext.
        assertEquals("新订单", nm.getNotificationChannel("order").getName().toString());
    }

    @Test
    @Config(application = NoXiaomiKeysApp.class)
    public void noRegistrationAnswersTheErrorMap() throws Exception {
        Recorder recorder = new Recorder();
        plugin("PushPlugin").execute("getBindInfo", new JSONArray(), recorder);
        JSONObject error = new JSONObject(await(recorder).getMessage());
        // Without registration the answer is errCode -1 and an errMsg that is itself a JSON object
        // string with an unknown key.
        assertEquals(-1, error.getInt("errCode"));
        assertTrue(new JSONObject(error.getString("errMsg")).has("unknown"));
    }

    @Test
    public void requiredPermissionOpensPermissionActivityWhichRegistersOnceGranted() throws Exception {
        // No @Config, so the default application starts without READ_PHONE_STATE.
        Application app = RuntimeEnvironment.getApplication();
        // Running the main looper lets the start's posted work open its screens.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent; it requests the permission during setup.
        ActivityController<PermissionActivity> permission = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(permission.get()).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Grants first, then delivers the result with request code 1, the order the system uses
        // after the user allows it.
        permission.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(permission.get().isFinishing());
        // After the grant, registration completes and getBindInfo reports the Xiaomi token.
        assertTrue(bindInfo().getJSONObject("pushChannel").has("xiaomi"));
    }

    @Test
    public void pushSchemeIntentsAndPassThroughMessagesReachTheListener() throws Exception {
        // a notification's click: the implicit intent finds the app; the alias is the launcher entry
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("mic_scheme://app/push?data=$" + "{\"orderId\": 7}" + "$"));
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // The push scheme URI resolves to DaemonActivity through the manifest's intent filters.
        assertEquals(DaemonActivity.class.getName(), packageManager.resolveActivity(launch, 0).activityInfo.name);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher resolves to LauncherActivity, not DaemonActivity.
        assertEquals("com.zalrevio.core.activity.LauncherActivity", packageManager.resolveActivity(home, 0).activityInfo.name);
        // DaemonActivity starts with the launch intent; its payload is handed over once a listener
        // is added.
        controller = Robolectric.buildActivity(DaemonActivity.class, launch).setup();
        Recorder listener = new Recorder();
        plugin("PushPlugin").execute("addEventListener", new JSONArray(), listener);
        // The message is a JSON array whose second element is the object between the dollar signs,
        // so orderId is 7.
        assertEquals(7, new JSONArray(listener.lastMessage()).getJSONObject(1).getInt("orderId"));
        // keepCallback leaves the listener open for later messages.
        assertTrue(listener.last().getKeepCallback());

        // The running activity gets a new intent; page=order&id= yields type 2 and an object with
        // page only, since the empty id is dropped.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mic_scheme://app/push?page=order&id=")));
        JSONArray byQuery = new JSONArray(listener.lastMessage());
        assertEquals(2, byQuery.getInt(0));
        assertEquals("{\"page\":\"order\"}", byQuery.getJSONObject(1).toString());

        // a voice notice plays the shipped sound, and the message goes on to the page
        int notice = R.raw.notice;
        // Registers a 300 ms media with no preparation delay for the android.resource URI of
        // R.raw.notice, so the shadow player can start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + notice), new ShadowMediaPlayer.MediaInfo(300, 0));
        PushReceiver.postPassThroughMessage(RuntimeEnvironment.getApplication(), "{\"fileName\":\"notice\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Pass-through messages arrive as type 3 with the payload kept as a string, not parsed.
        assertEquals("[3,\"{\\\"fileName\\\":\\\"notice\\\"}\"]", listener.lastMessage());
        // mPlayer is static (read with a null target) and holds the player VoiceHelper last used.
        Field player = VoiceHelper.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) player.get(null)).getState());
        // a name with no sound plays nothing, and the message still reaches the page
        PushReceiver.postPassThroughMessage(RuntimeEnvironment.getApplication(), "{\"fileName\":\"missing\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The missing sound changes nothing for the page, which still gets the type 3 message.
        assertEquals("[3,\"{\\\"fileName\\\":\\\"missing\\\"}\"]", listener.lastMessage());
        // The first four bytes of the shipped sound must read RIFF, the header of a RIFF container
        // such as WAV.
        try (InputStream sound = RuntimeEnvironment.getApplication().getResources().openRawResource(notice)) {
            byte[] header = new byte[4];
            sound.read(header);
            assertEquals("RIFF", new String(header, "US-ASCII"));
        }
    }

    @Test
    public void xgReplaysASavedClickOnceAndDeliversMessages() throws Exception {
        // messageListener is static, so it is cleared here so that the next click finds no
        // listener and is saved.
        Field listenerField = CustomPushClickReceiver.class.getDeclaredField("messageListener");
        listenerField.setAccessible(true);
        listenerField.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // The click broadcast reaches the app before any page listener exists.
        app.sendBroadcast(new Intent(XGPushManager.ACTION_CLICK).setPackage(app.getPackageName())
                .putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, "{\"from\": \"click\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        Recorder listener = new Recorder();
        CordovaPlugin xg = plugin("MXgPush");
        xg.execute("addEventListener", new JSONArray(), listener);
        // Adding the first listener replays the saved click as type 2, with its custom content as
        // the raw string.
        assertEquals("[2,\"{\\\"from\\\": \\\"click\\\"}\"]", listener.lastMessage());
        Recorder again = new Recorder();
        xg.execute("addEventListener", new JSONArray(), again);
        // A second listener gets no replay, so a saved click is delivered only once.
        assertTrue(again.results.isEmpty());

        app.sendBroadcast(new Intent(XGPushManager.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                .putExtra(XGPushManager.EXTRA_TYPE, XGPushManager.TYPE_TEXT)
                .putExtra(XGPushManager.EXTRA_CONTENT, "{\"text\": \"hi\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Text messages reach the newest listener as type 3 with the content parsed into an
        // object.
        assertEquals("[3,{\"text\":\"hi\"}]", again.lastMessage());

        Recorder token = new Recorder();
        xg.execute("getBindInfo", new JSONArray(), token);
        // getString throws if deviceToken is absent, so this checks the key exists.
        assertNotNull(new JSONObject(token.lastMessage()).getString("deviceToken"));
    }

    @Test
    public void autoStartManagerRefusesAnUnlistedMaker() throws Exception {
        Recorder recorder = new Recorder();
        // Runs with the default build's maker, which the plugin refuses.
        plugin("MXgPush").execute("autoStartManager", new JSONArray(), recorder);
        assertTrue(recorder.lastIsError());
        // The refusal is an error result whose errMsg is this fixed text.
        assertEquals("暂不支持该系统手机设置自启动", new JSONObject(recorder.lastMessage()).getString("errMsg"));
    }
}
