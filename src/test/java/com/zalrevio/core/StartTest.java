/*
 * Drives a whole cold start under Robolectric. It first checks that the running Application is a
 * CoreApplication, that it is the one the app's manager returns, and that the app's AppInit list
 * holds four classes in a fixed order. It then opens DaemonActivity with no active network and a
 * start-up time of -1, and follows one path from there: the bundled page loads, a background copy
 * fills the live www folder, and the offline overlay stays until the network returns. After that
 * the started splash intents are drained, and the readyState answer closes the splash and stores a
 * time. A second DaemonActivity then shows that the live folder is loaded instead of the assets.
 */
package com.zalrevio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.SplashActivity;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.testutil.AppTestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: the real Application, its AppInits and DaemonActivity as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, pass or fail, so process-wide state changed here does not carry
        // into the next test.
        AppTestSupport.resetProcessState();
    }

    @Test
    public void appStartsLoadsPageShowsErrorOverlayAndClosesSplash() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CoreApplication);
        assertEquals(app, MysoftMgr.getApplication());
        // The class names are compared as a list, so the assertion checks both which AppInit
        // classes are present and their order in the list.
        List<String> inits = new ArrayList<>();
        for (Object init : AppTestSupport.initList()) {
            inits.add(init.getClass().getName());
        }
        assertEquals(Arrays.asList("com.zalrevio.plugin.fast.AppInitImpl", "com.zalrevio.plugin.utils.AppInitImpl",
                "com.zalrevio.plugin.push.AppInitImpl", "com.zalrevio.plugin.white_screen_tracker.AppInitImpl"), inits);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network when DaemonActivity is created, the error overlay starts out
        // visible, which the assertions below depend on.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Starting from -1 lets the last check, a value of zero or more, show that this run stored
        // a start-up time.
        PrefsHelper.getPrefs(AppPrefs.class).setStartUpTime(-1);

        // setup() takes the activity through create, start, resume and visible, so the WebView has
        // already been told to load its first page when this returns.
        ActivityController<DaemonActivity> controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        DaemonActivity activity = controller.get();
        WebView webView = AppTestSupport.findWebView(activity);
        // On the first start the live folder is empty, so the page comes from the APK assets.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());

        // First start: the bundled www is copied to the live folder in the background.
        File liveIndex = new File(app.getFilesDir(), "www/index.html");
        // The copy runs off the test thread, so this polls up to 100 times at 50 ms, about five
        // seconds, before asserting.
        for (int i = 0; i < 100 && !liveIndex.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(liveIndex.exists());

        // No network: the overlay shows; the reload button hides it once the network is back.
        View reload = activity.findViewById(R.id.btn_reload);
        // The overlay is found as the reload button's parent, so this depends on the button
        // sitting directly inside the overlay in the layout.
        View overlay = (View) reload.getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A click while still offline must leave the overlay showing. Only the second click, after
        // a connected Wi-Fi network is installed, hides it and reloads the WebView exactly once.
        reload.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        reload.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(1, ((ShadowWebView) shadowOf(webView)).getReloadInvocations());

        // The reload's splash (newest first), then the cold-start splash.
        List<Intent> splashes = new ArrayList<>();
        // The loop pops started intents until none are left and keeps only those aimed at
        // SplashActivity; any other screens the start opened are dropped.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (SplashActivity.class.getName().equals(next.getComponent().getClassName())) {
                splashes.add(next);
            }
        }
        assertEquals(2, splashes.size());
        assertTrue(splashes.get(0).getBooleanExtra("reload", false));
        Intent coldSplash = splashes.get(1);
        // The default here is true, so the assertion passes only when the extra is present and set
        // to false.
        assertFalse(coldSplash.getBooleanExtra("reload", true));
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, coldSplash).setup();

        // The page finishes; once it reports "complete" the splash closes and the time is stored.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client's callbacks are called by hand because the shadow WebView does not render
        // pages; onPageFinished is what triggers the document.readyState evaluation checked next.
        client.onPageStarted(webView, webView.getUrl(), null);
        client.onPageFinished(webView, webView.getUrl());
        ValueCallback<String> state = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        assertEquals("document.readyState", shadowOf(webView).getLastEvaluatedJavascript());
        assertNotNull(state);
        assertFalse(splash.get().isFinishing());
        // The JavaScript result arrives JSON-encoded, hence the quotes. The main looper is idled
        // afterwards so any work the callback posted runs before the checks.
        state.onReceiveValue("\"complete\"");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.get().isFinishing());
        assertTrue(PrefsHelper.getPrefs(AppPrefs.class).getStartUpTime() >= 0);

        splash.pause().stop().destroy();
        controller.pause().stop().destroy();

        // The next start loads the page from the live folder.
        ActivityController<DaemonActivity> second = Robolectric.buildActivity(DaemonActivity.class).setup();
        // Now that the copy exists, the loaded URL is a file URL built from the live index's
        // absolute path.
        assertEquals("file://" + liveIndex.getAbsolutePath(),
                shadowOf(AppTestSupport.findWebView(second.get())).getLastLoadedUrl());
        second.pause().stop().destroy();
    }
}
