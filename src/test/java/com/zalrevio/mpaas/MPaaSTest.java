/*
 * Exercises the MPaaS Cordova plugin against a local MockWebServer, whose dispatcher answers
 * version, zip and meta requests from fields that each test sets before calling. setUp builds a
 * zip holding new.html and a default_meta.json, records its MD5 as the ETag, starts the server and
 * opens DaemonActivity. call() then runs a plugin action and pumps the main looper until a result
 * is recorded. The tests cover the app-update dialog, installing a zip that is swapped into www at
 * the next start, refusing a zip whose ETag does not match, and where getMeta gets its answer,
 * including its timeout.
 */
package com.zalrevio.mpaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.testutil.AppTestSupport;
import com.zalrevio.testutil.AppTestSupport.Recorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * MPaaS as Cordova calls it, against version, zip and meta servers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MPaaSTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Holds every request the dispatcher sees, in arrival order, so tests can read query
     * parameters and count round trips.
     */
    private final List<RecordedRequest> requests = new ArrayList<>();
    /**
     * volatile because the dispatcher reads it on the server's thread while a test rewrites it on
     * its own thread.
     */
    private volatile String version = "{\"code\": 0, \"data\": {}}";
    /**
     * Sent quoted in the ETag header. setUp makes it the zip's MD5, and one test overwrites it
     * with another hex value so the check fails.
     */
    private volatile String etag;
    private byte[] zip;
    private ActivityController<DaemonActivity> controller;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's central directory, so the bytes are
        // taken only after the try block ends.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("new.html"));
            out.write("<h1>v2</h1>".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("default_meta.json"));
            // The tenant_id t9 and the from value hot update let the zip test recognise, through
            // getMeta, that the installed www's meta is the one being read.
            out.write(("{\"code\": 0, \"params\": {\"tenant_id\": \"t9\"}, \"data\": {\"publish_time\": \"9\", "
                    + "\"tenant_id\": \"t9\", \"from\": \"hot update\"}}").getBytes("UTF-8"));
        }
        zip = bytes.toByteArray();
        etag = md5(zip);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getPath();
                // Paths are matched by prefix because the query string follows the path, as in
                // /version?app=a1.
                if (path.startsWith("/version")) {
                    return new MockResponse().setBody(version);
                }
                if (path.startsWith("/www.zip")) {
                    return new MockResponse().setBody(new Buffer().write(zip)).setHeader("ETag", "\"" + etag + "\"");
                }
                // Checked before the default, so a meta request for tenant slow answers only after
                // three seconds, well past the 200 ms timeout the last test sets.
                if (path.contains("tenant_id=slow")) {
                    return new MockResponse().setBody("{}").setBodyDelay(3, TimeUnit.SECONDS);
                }
                // Any other path, in practice /meta, gets a meta whose from value is service;
                // tests use that value to tell a server answer from a bundled or installed one.
                return new MockResponse().setBody("{\"code\": 0, \"params\": {\"tenant_id\": \"t2\"}, "
                        + "\"data\": {\"publish_time\": \"2\", \"tenant_id\": \"t2\", \"from\": \"service\"}}");
            }
        });
        server.start();
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        server.shutdown();
        AppTestSupport.resetProcessState();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving 32 characters. %02x keeps the
        // leading zero, so a byte of 10 is written 0a, not a.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private PluginResult call(String action, JSONObject config) throws Exception {
        Recorder recorder = new Recorder();
        // The config is passed as a JSON string inside the argument array, not as a nested
        // JSONObject.
        AppTestSupport.plugin(controller.get(), "MPaaS").execute(action, new JSONArray().put(config.toString()), recorder);
        // The plugin answers asynchronously, so the loop idles the main looper and sleeps 25 ms,
        // for up to 200 rounds or about five seconds.
        for (int i = 0; i < 200 && recorder.results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return recorder.last();
    }

    private JSONObject upgradeConfig() throws Exception {
        // The version request carries app=a1 and the meta request tenant_id=t2; the dialog test
        // reads app back from the recorded request.
        return new JSONObject()
                .put("version", new JSONObject().put("url", server.url("/version").toString()).put("params", new JSONObject().put("app", "a1")))
                .put("meta", new JSONObject().put("url", server.url("/meta").toString()).put("params", new JSONObject().put("tenant_id", "t2")));
    }

    @Test
    public void anAppUrlShowsTheDialogWhoseUpdateButtonOpensIt() throws Exception {
        // With app_url set, the plugin shows a dialog instead of answering at once, so this test
        // polls for the dialog rather than for a result.
        version = "{\"code\": 0, \"data\": {\"app_url\": \"https://download.example.test/app.apk\"}}";
        Recorder recorder = new Recorder();
        AppTestSupport.plugin(controller.get(), "MPaaS").execute("checkAppUpgrade", new JSONArray().put(upgradeConfig().toString()), recorder);
        Dialog dialog = null;
        for (int i = 0; i < 200 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
            Thread.sleep(25);
        }
        assertNotNull(dialog);
        // The first recorded request is the version call. Besides the configured app, it carries
        // is_tenant, platform and client values that the plugin adds.
        RecordedRequest asked = requests.get(0);
        assertEquals("a1", asked.getRequestUrl().queryParameter("app"));
        assertEquals("1", asked.getRequestUrl().queryParameter("is_tenant"));
        assertEquals("Android", asked.getRequestUrl().queryParameter("platform"));
        assertEquals("app", asked.getRequestUrl().queryParameter("client"));
        TextView title = dialog.findViewById(controller.get().getResources().getIdentifier("tv_title", "id", "com.zalrevio.core"));
        assertEquals("发现新版本", title.getText().toString());
        // Resource ids are looked up by name in the com.zalrevio.core package, so renaming them in
        // the layout breaks these lookups.
        dialog.findViewById(controller.get().getResources().getIdentifier("btn_update", "id", "com.zalrevio.core")).performClick();
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://download.example.test/app.apk", browser.getDataString());
        // The clicked URL is also kept in the default shared preferences under MPaaS_UPDATE_URL.
        assertEquals("https://download.example.test/app.apk",
                PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("MPaaS_UPDATE_URL", null));
    }

    @Test
    public void aZipIsInstalledAndSwappedInAtTheNextStart() throws Exception {
        version = "{\"code\": 0, \"data\": {\"webapp_zip_url\": \"" + server.url("/www.zip") + "\", \"webapp_version\": \"2\", "
                + "\"metadata_version\": {\"default\": \"2\"}}}";
        File files = controller.get().getFilesDir();
        File oldIndex = new File(files, "www/index.html");
        // Waits up to five seconds for the first-start copy of www to finish before the update is
        // installed.
        for (int i = 0; i < 100 && !oldIndex.exists(); i++) Thread.sleep(50);

        // A webapp_zip_url with webapp_version 2 makes the plugin download and unpack the zip into
        // hotupdate, next to an index.html, before it answers OK.
        assertEquals(PluginResult.Status.OK.ordinal(), call("checkAppUpgrade", upgradeConfig()).getStatus());
        assertTrue(new File(files, "hotupdate/new.html").exists());
        assertTrue(new File(files, "hotupdate/index.html").exists());

        controller.pause().stop().destroy();
        // The swap happens only at the next start: rebuilding DaemonActivity moves the unpacked
        // files into www and leaves no hotupdate folder.
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        assertFalse(new File(files, "hotupdate").exists());
        assertEquals("<h1>v2</h1>", new String(Files.readAllBytes(new File(files, "www/new.html").toPath()), "UTF-8"));
        // the new www's meta is what getMeta now finds for its params
        JSONObject meta = new JSONObject().put("params", new JSONObject().put("tenant_id", "t9"));
        assertEquals("hot update", new JSONObject(call("getMeta", meta).getStrMessage()).getString("from"));
    }

    @Test
    public void aZipWhoseMd5DiffersFromItsEtagIsNotInstalled() throws Exception {
        version = "{\"code\": 0, \"data\": {\"webapp_zip_url\": \"" + server.url("/www.zip") + "\", \"metadata_version\": {}}}";
        // Any 32-digit hex value that differs from the real digest fails the check; the call still
        // answers OK, but nothing is unpacked.
        etag = "0123456789abcdef0123456789abcdef";
        assertEquals(PluginResult.Status.OK.ordinal(), call("checkAppUpgrade", upgradeConfig()).getStatus());
        assertFalse(new File(controller.get().getFilesDir(), "hotupdate").exists());
    }

    @Test
    public void getMetaFromTheBundledFileTheSavedOneTheServiceOrTimesOut() throws Exception {
        JSONObject bundled = new JSONObject().put("params", new JSONObject().put("tenant_id", "default"));
        // With no url, the answer comes from the bundled meta, whose tenant_id is default.
        assertEquals("default", new JSONObject(call("getMeta", bundled).getStrMessage()).getString("tenant_id"));

        JSONObject remote = new JSONObject().put("url", server.url("/meta").toString()).put("timeout", 5000)
                .put("params", new JSONObject().put("tenant_id", "t2"));
        assertEquals("service", new JSONObject(call("getMeta", remote).getStrMessage()).getString("from"));
        // The request count after the first remote call is kept so the identical second call can
        // be shown to make no new request.
        int asked = requests.size();
        assertEquals("service", new JSONObject(call("getMeta", remote).getStrMessage()).getString("from"));
        assertEquals("the saved meta answers", asked, requests.size());
        // Tenant t3 has no saved meta and this config has no timeout key, so the server is asked
        // again and answers normally.
        JSONObject noTimeout = new JSONObject().put("url", server.url("/meta").toString())
                .put("params", new JSONObject().put("tenant_id", "t3"));
        assertEquals("service", new JSONObject(call("getMeta", noTimeout).getStrMessage()).getString("from"));

        JSONObject slow = new JSONObject().put("url", server.url("/meta").toString()).put("timeout", 200)
                .put("params", new JSONObject().put("tenant_id", "slow"));
        // The three-second delay for tenant slow exceeds the 200 ms timeout, so the message is the
        // timeout text, not JSON.
        assertEquals("请求超时", call("getMeta", slow).getStrMessage());
    }
}
