/*
 * Drives AliOSSPlugin through its Cordova execute entry against an in-process ObjectStoreServer.
 * It covers single and batch transfers, head requests, checkpointed downloads, federated
 * credentials and the upload of crash files. Each test builds a fresh DaemonActivity and writes a
 * 300 KiB random file under its files directory. Actions go through run, which polls the recorded
 * callback results until a final answer arrives. As the assertions read them, answers are JSON
 * arrays whose first element is a code: 1 start, 2 progress, 3 finish, 4 error.
 */
package com.zalrevio.plugin.alioss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.fastlib.crash.CrashCaptor;
import com.zalrevio.fastlib.utils.FileMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;
import com.zalrevio.plugin.AliOSSPlugin;
import com.zalrevio.testutil.AppTestSupport;
import com.zalrevio.testutil.AppTestSupport.Recorder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import objectstore.ObjectStoreServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.cordova.PluginResult;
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

/**
 * AliOSSPlugin as Cordova calls it, and crash capture, against the object store replacement on
 * this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AliOSSTest {
    /**
     * Credential fragment with its outer closing brace left off. Callers close it with STS + "}"
     * or extend it first, as in STS + ", \"mode\": 0}", which lets a batch add fields to the same
     * options object.
     */
    private static final String STS = "{\"stsParams\": {\"accessKey\": \"ak\", \"secretKey\": \"sk\", "
            + "\"token\": \"tk\", \"expirationTimeInGMTFormat\": \"2999-01-01T00:00:00Z\"}";

    /**
     * One store shared by the plugin's calls and by the test's direct reads through store.get.
     */
    private final ObjectStoreServer store = new ObjectStoreServer();
    private ActivityController<DaemonActivity> controller;
    private AliOSSPlugin plugin;
    private File files;
    /**
     * Random payload written to up/a.bin before each test. Its length is what progress counts and
     * Content-Length are checked against.
     */
    private byte[] content;

    @Before
    public void setUp() throws Exception {
        store.start();
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        plugin = AppTestSupport.plugin(controller.get(), "AliOSSPlugin");
        files = controller.get().getFilesDir();
        // 300 * 1024 = 307200 bytes, filled from fixed seed 7 so every run sees the same content.
        content = new byte[300 * 1024];
        new Random(7).nextBytes(content);
        write("up/a.bin", content);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        store.stop();
        AppTestSupport.resetProcessState();
    }

    /**
     * Resolves the path under the activity's files directory, creates parent directories and
     * overwrites any existing file.
     */
    private File write(String path, byte[] data) throws Exception {
        File file = new File(files, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Builds one object description against the local store, bucket app. extra is raw JSON text
     * that starts with a comma and is spliced before the closing brace, for example ",
     * \"enableCheckPoint\": true".
     */
    private String object(String key, String localPath, String extra) {
        return "{\"endPoint\": \"" + store.endpoint() + "\", \"bucket\": \"app\", \"objectKey\": \"" + key
                + "\", \"objectLocalPath\": \"" + localPath + "\"" + extra + "}";
    }

    /**
     * Calls the action and waits for onFinish (code 3) or a single plain answer; gives the
     * messages.
     */
    private List<JSONArray> run(String action, String args) throws Exception {
        // Collects every PluginResult the plugin sends for this call, in arrival order.
        Recorder recorder = new Recorder();
        plugin.execute(action, new JSONArray(args), recorder);
        List<JSONArray> messages = new ArrayList<>();
        // Polls up to 400 times at 25 ms, about ten seconds. The list is rebuilt on each pass
        // because the recorder may still be growing.
        for (int i = 0; i < 400; i++) {
            messages.clear();
            for (PluginResult result : recorder.results) {
                String message = result.getMessage();
                // Array messages are parsed as they are. A plain string, such as the head answer,
                // is wrapped as a one-element array so every message is read the same way.
                messages.add(message.startsWith("[") ? new JSONArray(message) : new JSONArray().put(message));
            }
            // Stops on a result that does not keep the callback, or on a kept one whose code is 3.
            // Kept start and progress messages keep it waiting.
            if (!messages.isEmpty() && (!recorder.last().getKeepCallback() || messages.get(messages.size() - 1).optInt(0) == 3)) {
                return messages;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no end: " + messages);
    }

    @Test
    public void putThenGetThenHeadOneObject() throws Exception {
        // Upload, then a download of the same key into down/a.bin, then a head request. The upload
        // answers start, one or more progress messages, then finish.
        List<JSONArray> put = run("putObject", "[" + object("docs/a.bin", "up/a.bin", "") + ", " + STS + "}]");
        assertEquals("[1,\"onStart\"]", put.get(0).toString());
        // The message just before finish is the last progress. Its elements 2 and 3 must both be
        // 307200, the full payload.
        JSONArray lastProgress = put.get(put.size() - 2);
        assertEquals(2, lastProgress.getInt(0));
        assertEquals(content.length, lastProgress.getLong(2));
        assertEquals(content.length, lastProgress.getLong(3));
        assertEquals("[3,\"onFinish\"]", put.get(put.size() - 1).toString());
        assertArrayEquals(content, store.get("app", "docs/a.bin"));

        List<JSONArray> get = run("getObject", "[" + object("docs/a.bin", "down/a.bin", "") + ", " + STS + "}]");
        assertEquals(3, get.get(get.size() - 1).getInt(0));
        assertArrayEquals(content, Files.readAllBytes(new File(files, "down/a.bin").toPath()));

        // headObject answers with one string holding the headers as JSON text. run wraps it, and
        // getString(0) unwraps it for parsing.
        JSONObject head = new JSONObject(run("headObject", "[" + object("docs/a.bin", "", "") + ", " + STS + "}]").get(0).getString(0));
        assertEquals(String.valueOf(content.length), head.getString("Content-Length"));
    }

    @Test
    public void batchStopsAtTheFirstFailureOnlyInMode0() throws Exception {
        // A one-byte third file, so its arrival in the store is easy to check.
        write("up/c.bin", new byte[]{3});
        // Three objects in one batch; the second points at a local file that does not exist.
        String data = "[" + object("b/1", "up/a.bin", "") + ", " + object("b/2", "up/missing.bin", "") + ", "
                + object("b/3", "up/c.bin", "") + "]";
        String batch = "{\"endPoint\": \"" + store.endpoint() + "\", \"data\": " + data + "}";

        // With mode 0 there are four messages: start, progress 1 of 3, the error for b/2 with
        // errCode -1, then finish. b/3 is never uploaded.
        List<JSONArray> stopped = run("putObjects", "[" + batch + ", " + STS + ", \"mode\": 0}]");
        assertEquals(4, stopped.size());
        assertEquals(1, stopped.get(1).getInt(2));
        assertEquals(3, stopped.get(1).getInt(3));
        assertEquals(4, stopped.get(2).getInt(0));
        assertEquals("b/2", stopped.get(2).getJSONObject(1).getString("objectKey"));
        assertEquals(-1, stopped.get(2).getJSONObject(2).getInt("errCode"));
        assertNull(store.get("app", "b/3"));

        // With mode 1 the batch carries on past the failure. There are five messages, the fourth
        // reports 3 of 3, and b/3 reaches the store.
        List<JSONArray> goesOn = run("putObjects", "[" + batch + ", " + STS + ", \"mode\": 1}]");
        assertEquals(5, goesOn.size());
        assertEquals(3, goesOn.get(3).getInt(2));
        assertArrayEquals(new byte[]{3}, store.get("app", "b/3"));
    }

    @Test
    public void checkpointDownloadAppendsFromTheBytesOnDisk() throws Exception {
        run("putObject", "[" + object("docs/a.bin", "up/a.bin", "") + ", " + STS + "}]");
        byte[] first = new byte[1000];
        System.arraycopy(content, 0, first, 0, first.length);
        // 1000 bytes already on disk, equal to the object's first 1000 bytes.
        write("down/part.bin", first);
        // a download length takes that many bytes
        run("getObject", "[" + object("docs/a.bin", "down/part.bin", ", \"enableCheckPoint\": true, \"downloadLength\": 500, "
                + "\"totalLength\": " + content.length) + ", " + STS + "}]");
        // The 1000 bytes on disk plus the 500 requested give exactly the first 1500 bytes, so the
        // download resumed at offset 1000 rather than rewriting the file.
        assertArrayEquals(Arrays.copyOf(content, 1500), Files.readAllBytes(new File(files, "down/part.bin").toPath()));

        // A length far past the end completes the object from byte 1500 up to 307200. The last
        // progress reports the full length.
        List<JSONArray> get = run("getObject", "[" + object("docs/a.bin", "down/part.bin",
                ", \"enableCheckPoint\": true, \"downloadLength\": 1000000, \"totalLength\": " + content.length) + ", " + STS + "}]");
        assertEquals(3, get.get(get.size() - 1).getInt(0));
        assertEquals(content.length, get.get(get.size() - 2).getLong(2));
        assertArrayEquals(content, Files.readAllBytes(new File(files, "down/part.bin").toPath()));
    }

    @Test
    public void aClientThatCannotBeMadeEndsInErrorAndFinish() throws Exception {
        // An empty endPoint, so no client can be built for it.
        String info = "{\"endPoint\": \"\", \"bucket\": \"app\", \"objectKey\": \"docs/a.bin\", \"objectLocalPath\": \"down/a.bin\"}";
        // A single get answers an error first, then a finish that ends run.
        List<JSONArray> one = run("getObject", "[" + info + ", " + STS + "}]");
        assertEquals(4, one.get(0).getInt(0));
        assertEquals("[3,\"onFinish\"]", one.get(1).toString());
        // The batch variant fails the same way, with no start message before the error.
        List<JSONArray> batch = run("getObjects", "[{\"endPoint\": \"\", \"data\": [" + info + "]}, " + STS + "}]");
        assertEquals(4, batch.get(0).getInt(0));
        assertEquals("[3,\"onFinish\"]", batch.get(1).toString());
    }

    @Test
    public void credentialsComeFromTheFederationAuthUrlWithTheOptionsHeaders() throws Exception {
        // Uploads with plain credentials first, so the head request has an object to find.
        run("putObject", "[" + object("docs/a.bin", "up/a.bin", "") + ", " + STS + "}]");
        MockWebServer auth = new MockWebServer();
        // The auth server queues one response carrying federated credentials.
        auth.enqueue(new MockResponse().setBody("{\"AccessKeyId\": \"fed-ak\", \"AccessKeySecret\": \"fed-sk\", "
                + "\"SecurityToken\": \"fed-tk\", \"Expiration\": \"2999-01-01T00:00:00Z\"}"));
        auth.start();
        String info = object("docs/a.bin", "", ", \"federationAuthUrl\": \"" + auth.url("/sts") + "\"");
        // The options object carries only headers and no stsParams. The head still succeeds, and
        // the X-Tenant header must reach the auth URL.
        JSONArray head = run("headObject", "[" + info + ", {\"httpHeaderFields\": {\"X-Tenant\": \"t1\"}}]").get(0);
        assertEquals(String.valueOf(content.length), new JSONObject(head.getString(0)).getString("Content-Length"));
        RecordedRequest request = auth.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("t1", request.getHeader("X-Tenant"));
        auth.shutdown();
    }

    @Test
    public void crashLeavesAFileThatTheNextInitUploadsAndDeletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An uncaught exception on a separate thread. The test then expects exactly one crash file
        // containing its message.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in test thread");
        });
        crashing.start();
        crashing.join();
        List<File> crashFiles = FileMgr.getCrashFiles(app);
        assertEquals(1, crashFiles.size());
        File crash = crashFiles.get(0);
        assertTrue(new String(Files.readAllBytes(crash.toPath()), "UTF-8").contains("boom in test thread"));

        // Upload settings for crash files, pointing at the local store, bucket logs and prefix
        // crash, stored in the preferences before init is called.
        PrefsMgr.get(app).edit().putString(PrefsMgr.OSS_INFO, "{\"endpoint\": \"" + store.endpoint()
                + "\", \"bucket\": \"logs\", \"path\": \"crash\", \"credentials\": {\"accessKeyId\": \"ak\", "
                + "\"accessKeySecret\": \"sk\", \"securityToken\": \"tk\", \"expiration\": \"2999-01-01T00:00:00Z\"}}").apply();
        // Init is expected to find the pending crash file, upload it and delete it.
        CrashCaptor.init(app);
        // Waits up to 200 × 25 ms, about five seconds, for the file to disappear.
        for (int i = 0; i < 200 && crash.exists(); i++) Thread.sleep(25);
        assertFalse(crash.exists());
        // The object key is the configured prefix plus the crash file's name.
        assertTrue(new String(store.get("logs", "crash/" + crash.getName()), "UTF-8").contains("boom in test thread"));
    }
}
