/*
 * Runs the app's real start-up under Robolectric by building DaemonActivity, with one
 * MockWebServer acting both as the log config source at /config and as the log service that the
 * config points back to. The ResFinder shadow points the config URL at that server. The dispatcher
 * counts config fetches, can refuse a set number of posts with 401, and records the tag of each
 * accepted post. Uploads and database writes happen off the test thread, so the tests poll both
 * the recorded tags and the tracker's stored rows. tearDown undoes the Rx hooks and the process
 * state so the next test's Application starts fresh.
 */
package com.zalrevio.plugin.white_screen_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.testutil.AppTestSupport;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start-up tracker from the real app start: the AppInit of app_init_items, the
 * WhiteScreenTrackerPlugin that config.xml loads at start, and a log service on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackerTest.ShadowResFinder.class, instrumentedPackages = "com.zalrevio.core.utils")
public class TrackerTest {
    /**
     * Static because the shadow's methods are static and Robolectric calls them with no test
     * instance; setUp assigns it before any activity is built.
     */
    static String configUrl;

    /**
     * Points sls_config_url at the test's server, and leaves the splash to its timers so the
     * page's last script is the tracker's.
     */
    @Implements(ResFinder.class)
    public static class ShadowResFinder {
        @Implementation
        public static String string(Context context, String name) {
            // Only this one name is redirected; every other string is looked up in the app's
            // resources.
            if ("sls_config_url".equals(name)) return configUrl;
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            // A name with no resource gives an empty string rather than throwing.
            return id == 0 ? "" : context.getString(id);
        }

        @Implementation
        public static boolean bool(Context context, String name) {
            // Every boolean flag reads true, whatever name is asked for.
            return true;
        }
    }

    private final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher adds from the server's thread while the test thread reads, hence a
     * copy-on-write list.
     */
    private final List<String> postedTags = new CopyOnWriteArrayList<>();
    private final AtomicInteger configFetches = new AtomicInteger();
    /**
     * The number of log posts still to refuse with 401; tests set it before building the activity.
     */
    private final AtomicInteger unauthorizedLeft = new AtomicInteger();
    private ActivityController<DaemonActivity> controller;

    @Before
    public void setUp() throws Exception {
        // One dispatcher answers every request: config fetches first, then log posts, which the
        // config's endpoint sends back to this same server.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/config")) {
                    configFetches.incrementAndGet();
                    String endpoint = "http://127.0.0.1:" + server.getPort();
                    // The credentials' expiration lies far in the future.
                    return new MockResponse().setBody("{\"project\": \"app\", \"logStore\": \"startup\", \"endpoint\": \""
                            + endpoint + "\", \"accessKeyId\": \"id\", \"accessKeySecret\": \"secret\", "
                            + "\"securityToken\": \"token\", \"expiration\": \"2999-01-01T00:00:00Z\"}");
                }
                // getAndDecrement refuses while the count is above zero. With 1, the first post
                // gets 401 and later ones pass, since the count goes to 0 and then negative. With
                // Integer.MAX_VALUE, every post is refused.
                if (unauthorizedLeft.getAndDecrement() > 0) {
                    return new MockResponse().setResponseCode(401).setBody("{\"errorCode\": \"Unauthorized\"}");
                }
                try {
                    // Only the tag of the first entry in __logs__ is recorded, so a post carrying
                    // several logs adds one tag.
                    postedTags.add(new JSONObject(request.getBody().readUtf8()).getJSONArray("__logs__")
                            .getJSONObject(0).getString("tag"));
                } catch (Exception e) {
                    // A body without that JSON shape raises here instead of being recorded.
                    throw new IllegalStateException(e);
                }
                return new MockResponse();
            }
        });
        server.start();
        configUrl = server.url("/config").toString();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
        // Removes the computation scheduler handler that twoLoadErrorsReloadAndTheThirdIsRecorded
        // installs.
        RxJavaPlugins.reset();
        AppTestSupport.resetProcessState();
    }

    /**
     * Polls every 50 ms for up to 200 rounds (about 10 s), because posts arrive on the server's
     * thread.
     */
    private void awaitPosted(String tag) throws InterruptedException {
        for (int i = 0; i < 200 && !postedTags.contains(tag); i++) {
            Thread.sleep(50);
        }
        assertTrue(tag + " not posted: " + postedTags, postedTags.contains(tag));
    }

    private boolean stored(String tag) throws Exception {
        for (com.zalrevio.plugin.white_screen_tracker.entity.TrackLog log : dbLogs()) {
            if (tag.equals(log.getTag())) return true;
        }
        return false;
    }

    private List<com.zalrevio.plugin.white_screen_tracker.entity.TrackLog> dbLogs() throws Exception {
        // Reads TrackManager's private db field by reflection to see which logs are still kept
        // locally.
        java.lang.reflect.Field db = TrackManager.class.getDeclaredField("db");
        db.setAccessible(true);
        return ((com.zalrevio.plugin.white_screen_tracker.db.DB) db.get(TrackManager.getInstance())).trackLogDao().getTrackLogs();
    }

    @Test
    public void coldStartIsStoredUploadedAndDeleted() throws Exception {
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        awaitPosted("app_cold_start");
        awaitPosted("webview_init_finish");
        // Waits up to 5 s (100 × 50 ms) for the uploaded row to be deleted.
        for (int i = 0; i < 100 && stored("app_cold_start"); i++) Thread.sleep(50);
        assertFalse(stored("app_cold_start"));
        // Two posts came from a single config fetch, so the fetched config is reused between
        // uploads.
        assertEquals(1, configFetches.get());
    }

    @Test
    public void unauthorizedClearsTheConfigAndRetries() throws Exception {
        unauthorizedLeft.set(1);
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        awaitPosted("app_cold_start");
        // Two fetches: the first one, and the refetch after the 401 cleared the config.
        assertEquals(2, configFetches.get());
    }

    @Test
    public void credentialsStillRefusedAfterTheRefetchLeaveTheLogForLater() throws Exception {
        unauthorizedLeft.set(Integer.MAX_VALUE);
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        int seen = -1;
        // Waits until the request count holds steady across a 500 ms sleep, for at most 10 rounds
        // (about 5 s).
        for (int i = 0; i < 10 && seen != server.getRequestCount(); i++) {
            seen = server.getRequestCount();
            Thread.sleep(500);
        }
        // A steady count shows the upload attempts stopped rather than retrying without end.
        assertEquals("the uploads stop", seen, server.getRequestCount());
        assertTrue(stored("app_cold_start"));
        // From here on posts are accepted, so a new page load should upload.
        unauthorizedLeft.set(0);
        WebView webView = AppTestSupport.findWebView(controller.get());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Drives a page load by hand through the WebView's client, which records a finish log.
        client.onPageStarted(webView, webView.getUrl(), null);
        client.onPageFinished(webView, webView.getUrl());
        awaitPosted("load_local_index_html_finish");
    }

    @Test
    public void twoLoadErrorsReloadAndTheThirdIsRecorded() throws Exception {
        // A TestScheduler replaces the computation scheduler, so delayed work runs only when
        // advanceTimeBy moves its clock.
        TestScheduler scheduler = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        WebView webView = AppTestSupport.findWebView(controller.get());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (int i = 1; i <= 2; i++) {
            client.onPageStarted(webView, webView.getUrl(), null);
            // -2 is WebViewClient.ERROR_HOST_LOOKUP.
            client.onReceivedError(webView, -2, "net error", webView.getUrl());
            scheduler.advanceTimeBy(500, TimeUnit.MILLISECONDS);
            // Idling the main looper runs whatever the elapsed delay posted to the main thread,
            // such as the reload.
            shadowOf(Looper.getMainLooper()).idle();
            // The reload count follows the loop: 1 after the first error, 2 after the second.
            assertEquals(i, ((ShadowWebView) shadowOf(webView)).getReloadInvocations());
        }
        client.onPageStarted(webView, webView.getUrl(), null);
        client.onReceivedError(webView, -2, "net error", webView.getUrl());
        scheduler.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The third error leaves the count at 2, with no further reload, and is posted as an error
        // log instead.
        assertEquals(2, ((ShadowWebView) shadowOf(webView)).getReloadInvocations());
        awaitPosted("load_local_index_html_error");
    }

    @Test
    public void pageFinishHandsTheStartupInfoToThePage() throws Exception {
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        WebView webView = AppTestSupport.findWebView(controller.get());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, webView.getUrl(), null);
        client.onPageFinished(webView, webView.getUrl());
        // The last script the page ran is expected to be the startup info assignment.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.startupInfo = "));
        // Strips the prefix and parses the rest as JSON.
        JSONObject info = new JSONObject(js.substring("window.startupInfo = ".length()));
        assertEquals(TrackManager.getInstance().getStartupInfo().getId(), info.getString("id"));
        assertEquals("android", info.getString("platform"));
        assertEquals(controller.get().getPackageName(), info.getString("bundleId"));
        awaitPosted("load_local_index_html_finish");
    }
}
