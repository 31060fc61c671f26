/*
 * Drives the WebSocket bridge end to end under Robolectric. setUp starts DaemonActivity, gets
 * WebSocketPlugin from Cordova's plugin manager, creates WebSocketService and registers its binder
 * so the plugin's bind reaches it, runs "start" to learn the port, and opens an OkHttp WebSocket
 * to /appcloud. Each binary reply is parsed as a BridgeMessage into a queue, and call sends one
 * request and takes the next reply, checking that its callback id matches. The tests cover a
 * repeated start, MAppLog's writeLog and uploadLog against a mock log service, error replies, how
 * the log level shapes logging of Cordova calls, and LogUploadConfig.checkArgs.
 */
package com.zalrevio.websocketlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.aliyun.sls.android.sdk.LogEntity;
import com.aliyun.sls.android.sdk.SLSDatabaseManager;
import com.zalrevio.apploglib.bean.LogUploadConfig;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.plugin.WebSocketPlugin;
import com.zalrevio.testutil.AppTestSupport;
import com.zalrevio.testutil.AppTestSupport.Recorder;
import com.zalrevio.websocketlib.core.WebSocketService;
import com.zalrevio.websocketlib.proto.Message.BridgeMessage;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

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
import org.robolectric.android.controller.ServiceController;

/**
 * The bridge as the page uses it: WebSocketPlugin "start", the real WebSocketService and netty
 * server, a real WebSocket client sending BridgeMessages, and MAppLog behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private ActivityController<DaemonActivity> controller;
    private ServiceController<WebSocketService> service;
    private WebSocket socket;
    /**
     * Filled on OkHttp's reader thread and drained by the test thread, so a blocking queue carries
     * replies between them.
     */
    private final BlockingQueue<BridgeMessage> replies = new LinkedBlockingQueue<>();
    /**
     * Started only by the upload test, after its response is queued.
     */
    private final MockWebServer logServer = new MockWebServer();
    private WebSocketPlugin plugin;
    private int port;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        DaemonActivity activity = controller.get();
        plugin = AppTestSupport.plugin(activity, "WebSocketPlugin");
        service = Robolectric.buildService(WebSocketService.class).create();
        // Robolectric hands this binder to any bindService for WebSocketService, so the plugin
        // reaches the service created here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, WebSocketService.class), service.get().onBind(new Intent()));

        Recorder start = new Recorder();
        plugin.execute("start", new JSONArray(), start);
        // Runs the main-thread work the plugin posted before the result is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        // The start result's message is the port as text; await polls for up to 10 s.
        port = Integer.parseInt(start.await().getMessage());

        socket = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://127.0.0.1:" + port + "/appcloud").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {
                        try {
                            // Only binary frames are handled; text frames fall to the listener's
                            // default method and are not queued.
                            replies.put(BridgeMessage.parseFrom(bytes.toByteArray()));
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
    }

    @After
    public void tearDown() throws Exception {
        try {
            // 1000 is the WebSocket normal-closure code.
            if (socket != null) socket.close(1000, null);
            controller.pause().stop().destroy();
            service.destroy();
            logServer.shutdown();
        } finally {
            // The finally block resets process state even when a teardown step throws, so later
            // tests are not affected.
            AppTestSupport.resetProcessState();
        }
    }

    private BridgeMessage call(String id, String className, String action, String parameter) throws Exception {
        socket.send(ByteString.of(BridgeMessage.newBuilder().setCallbackId(id).setClassName(className)
                .setAction(action).setParameter(parameter).build().toByteArray()));
        // Waits up to 10 s for one reply; the id check catches a reply that belongs to another
        // call.
        BridgeMessage reply = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull("no reply to " + id, reply);
        assertEquals(id, reply.getCallbackId());
        return reply;
    }

    @Test
    public void aSecondStartAnswersTheRunningServersPort() throws Exception {
        Recorder again = new Recorder();
        plugin.execute("start", new JSONArray(), again);
        shadowOf(Looper.getMainLooper()).idle();
        // A second start answers the same port, so it reuses the running server instead of opening
        // a new one.
        assertEquals(String.valueOf(port), again.await().getMessage());
    }

    @Test
    public void writeLogThenUploadLogPostsAndClearsTheStore() throws Exception {
        // Status 1 is success here, against 0 for the failures below; writeLog's parameter is a
        // JSON array holding the text.
        assertEquals(1, call("w1", "MAppLog", "writeLog", "[\"hello bridge\"]").getStatus());
        assertEquals(1, storedEntries(1).size());

        logServer.enqueue(new MockResponse().setResponseCode(200));
        logServer.start();
        JSONObject config = new JSONObject().put("endpoint", logServer.url("/").toString().replaceAll("/$", ""))
                .put("project", "app").put("logStore", "app-log").put("accessKeyId", "id")
                .put("accessKeySecret", "secret").put("securityToken", "token");
        // uploadLog takes a JSON array whose first element is the upload config.
        assertEquals(1, call("u1", "MAppLog", "uploadLog", new JSONArray().put(config).toString()).getStatus());

        RecordedRequest posted = logServer.takeRequest(5, TimeUnit.SECONDS);
        // The path is built from the logStore name "app-log".
        assertEquals("/logstores/app-log/shards/lb", posted.getPath());
        assertEquals("app", posted.getHeader("x-log-project"));
        JSONArray logs = new JSONObject(posted.getBody().readUtf8()).getJSONArray("__logs__");
        // The post holds the written log plus one entry carrying __deviceInfo__.
        assertEquals(2, logs.length());
        assertTrue(logs.getJSONObject(0).toString().contains("hello bridge"));
        assertTrue(logs.getJSONObject(1).has("__deviceInfo__"));
        // After a successful post the local store is empty.
        assertTrue(SLSDatabaseManager.getInstance().queryRecordFromDB(100, 0).isEmpty());
    }

    @Test
    public void unknownClassUnknownActionAndBadJsonEachAnswerTheirStatus() throws Exception {
        BridgeMessage noClass = call("e1", "NoSuchPlugin", "writeLog", "[]");
        // A failed call answers status 0 and puts its reason in callbackFail.
        assertEquals(0, noClass.getStatus());
        assertEquals("Class not found", noClass.getCallbackFail());
        assertEquals("Invalid action", call("e2", "MAppLog", "noSuchAction", "[]").getCallbackFail());
        // A parameter that is not JSON fails parsing and answers "JSON error".
        assertEquals("JSON error", call("e3", "MAppLog", "writeLog", "not json").getCallbackFail());
    }

    @Test
    public void setConfigLevelDecidesWhatCordovaCallsLog() throws Exception {
        DaemonActivity activity = controller.get();
        // For levels 0, 1 and 2, the test sets the level, then makes one AdsPlugin call whose
        // callback id carries that level.
        for (int level = 0; level <= 2; level++) {
            call("c" + level, "MAppLog", "setConfig", "[{\"level\": " + level + "}]");
            AppTestSupport.plugin(activity, "AdsPlugin").execute("savePath", new JSONArray("[\"\", {\"k\": " + level + "}]"),
                    new Recorder("ads-" + level));
        }
        // Waits for four rows: two each from levels 1 and 2.
        List<LogEntity> entries = storedEntries(4);
        // Level 0 logs nothing; 1 and 2 log the request and the result, with args only at 1.
        assertEquals(4, entries.size());
        assertEquals("__request_ads-1__", entries.get(0).getSource());
        assertTrue(new JSONObject(entries.get(0).getContent()).getString("args").contains("\"k\":1"));
        assertEquals("__response_ads-1__", entries.get(1).getSource());
        assertEquals("__request_ads-2__", entries.get(2).getSource());
        // At level 2 the request entry drops the args but still names the class.
        assertFalse(new JSONObject(entries.get(2).getContent()).has("args"));
        assertEquals("AdsPlugin", new JSONObject(entries.get(2).getContent()).getString("className"));
    }

    /**
     * The stored entries, once at least the given number are there (the runner writes them on its
     * own thread), or after 5 s.
     */
    private static List<LogEntity> storedEntries(int atLeast) throws InterruptedException {
        List<LogEntity> entries = SLSDatabaseManager.getInstance().queryRecordFromDB(100, 0);
        // Polls every 50 ms for up to 100 rounds, since the runner writes on its own thread.
        for (int i = 0; i < 100 && entries.size() < atLeast; i++) {
            Thread.sleep(50);
            entries = SLSDatabaseManager.getInstance().queryRecordFromDB(100, 0);
        }
        // Returns what is there even if it is fewer than asked for; callers assert the size.
        return entries;
    }

    @Test
    public void uploadConfigNamesTheFirstMissingSetting() {
        // An empty config names endpoint first ("endpoint不能为空", meaning endpoint must not be
        // empty).
        assertEquals("endpoint不能为空", GsonInit.fromJson("{}", LogUploadConfig.class).checkArgs());
        // With endpoint and project present, the first missing setting reported is logStore.
        assertEquals("logStore不能为空", GsonInit.fromJson("{\"endpoint\": \"e\", \"project\": \"p\"}",
                LogUploadConfig.class).checkArgs());
        // With all six settings given, checkArgs returns an empty string.
        assertEquals("", GsonInit.fromJson("{\"endpoint\": \"e\", \"project\": \"p\", \"logStore\": \"l\", "
                + "\"accessKeyId\": \"i\", \"accessKeySecret\": \"s\", \"securityToken\": \"t\"}",
                LogUploadConfig.class).checkArgs());
    }
}
