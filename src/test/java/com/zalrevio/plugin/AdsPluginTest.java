/*
 * Tests AdsPlugin's savePath and openAdPage actions, AdsActivity's countdown and skip, the order
 * of the splash, ad and guide screens, and AdsConfig's date window. setUp swaps RxJava's
 * computation scheduler for a TestScheduler, so the countdown moves only when a test triggers or
 * advances it. It also opens DaemonActivity and writes an empty ads/ad.png in the files folder.
 * CONFIG is the shared ad config: 3000 ms, skippable, coloured skip and countdown text, and the
 * ad-7 params that the skip event carries.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.SplashActivity;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.plugin.ads.AdsActivity;
import com.zalrevio.plugin.ads.AdsConfig;
import com.zalrevio.plugin.guide.GuideActivity;
import com.zalrevio.testutil.AppTestSupport;
import com.zalrevio.testutil.AppTestSupport.Recorder;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsPluginTest {
    private static final String CONFIG = "{\"duration\": 3000, \"skippable\": true, \"showDuration\": true, \"params\": \"ad-7\", "
            + "\"skipTextColor\": \"#ff0000\", \"countDownTextColor\": \"#00ff00\"}";

    private final TestScheduler scheduler = new TestScheduler();
    private ActivityController<DaemonActivity> controller;
    private AdsPlugin plugin;
    private File image;

    public static class Events {
        final List<CoreEvent> events = new ArrayList<>();

        @Subscribe
        public void onEvent(CoreEvent event) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Every computation scheduler RxJava hands out is now this TestScheduler, so no timer
        // fires unless triggerActions or advanceTimeBy is called. tearDown calls reset to undo the
        // swap.
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        plugin = AppTestSupport.plugin(controller.get(), "AdsPlugin");
        image = new File(controller.get().getFilesDir(), "ads/ad.png");
        image.getParentFile().mkdirs();
        // An empty file is enough for the checks these tests make; only its path is used.
        new java.io.FileOutputStream(image).close();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        RxJavaPlugins.reset();
        AppTestSupport.resetProcessState();
    }

    private Recorder call(String action, String args) throws Exception {
        Recorder recorder = new Recorder();
        plugin.execute(action, new JSONArray(args), recorder);
        return recorder;
    }

    @Test
    public void savePathStoresClearsOrRefuses() throws Exception {
        AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
        Recorder missing = call("savePath", "[\"ads/none.png\", " + CONFIG + "]");
        // A relative path is resolved against the files folder. ads/none.png does not exist there,
        // so the error message comes back as a JSON-quoted string.
        assertEquals("\"路径错误\"", missing.lastMessage());

        assertFalse(call("savePath", "[\"ads/ad.png\", " + CONFIG + "]").lastIsError());
        assertEquals(image.getAbsolutePath(), prefs.getAdsPath());
        assertTrue(prefs.getAdsConfig().contains("ad-7"));

        // An empty path with an empty config clears both stored values to empty strings rather
        // than being refused.
        call("savePath", "[\"\", {}]");
        assertEquals("", prefs.getAdsPath());
        assertEquals("", prefs.getAdsConfig());
    }

    @Test
    public void openAdPageShowsTheAdAndSkipPostsEvent103() throws Exception {
        // A missing image is refused with its own message.
        assertEquals("\"图片不存在\"", call("openAdPage", "[\"ads/none.png\", " + CONFIG + "]").lastMessage());

        call("openAdPage", "[\"" + image.getAbsolutePath() + "\", " + CONFIG + "]");
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(AdsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AdsActivity> ads = Robolectric.buildActivity(AdsActivity.class, intent).setup();
        // triggerActions runs only the tasks due at time zero, so the countdown shows its first
        // value, 3, without the clock moving.
        scheduler.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
        TextView skip = ads.get().findViewById(ads.get().getResources().getIdentifier("skip", "id", ads.get().getPackageName()));
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals("跳过3", skip.getText().toString());
        // There are two foreground spans over the first three characters: index 0 carries the skip
        // colour #ff0000 and index 1 the countdown colour #00ff00.
        ForegroundColorSpan[] colors = ((Spanned) skip.getText()).getSpans(0, 3, ForegroundColorSpan.class);
        assertEquals(Color.RED, colors[0].getForegroundColor());
        assertEquals(Color.GREEN, colors[1].getForegroundColor());

        Events events = new Events();
        EventBus.getDefault().register(events);
        // Skipping posts CoreEvent 103 carrying the config's params string and finishes the
        // activity.
        skip.performClick();
        assertEquals(103, events.events.get(0).code);
        assertEquals("ad-7", events.events.get(0).firstArg());
        assertTrue(ads.get().isFinishing());
        ads.pause().stop().destroy();
    }

    @Test
    public void storedAdFollowsTheSplashThenTheGuideOpens() throws Exception {
        call("savePath", "[\"ads/ad.png\", " + CONFIG + "]");
        Intent splashIntent = shadowOf(controller.get()).getNextStartedActivity();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup();
        // Event 100 with checkClose closes the splash; with an ad stored, the splash then opens
        // AdsActivity.
        CoreEvent.post(100, "checkClose");
        assertTrue(splash.get().isFinishing());
        Intent adIntent = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(AdsActivity.class.getName(), adIntent.getComponent().getClassName());

        ActivityController<AdsActivity> ads = Robolectric.buildActivity(AdsActivity.class, adIntent).setup();
        // Advancing the test clock by the config's full 3000 ms ends the countdown. Idling the
        // looper lets the finish and the guide launch run on the main thread.
        scheduler.advanceTimeBy(3000, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.get().isFinishing());
        assertEquals(GuideActivity.class.getName(),
                shadowOf(ads.get()).getNextStartedActivity().getComponent().getClassName());
        ads.pause().stop().destroy();
        splash.pause().stop().destroy();
    }

    @Test
    public void withNoStoredAdTheGuideFollowsTheSplashOncePerVersion() throws Exception {
        // Two splashes in one process: the first opens the guide afterwards, and the second opens
        // nothing because the guide has already been shown for this version.
        for (int start = 0; start < 2; start++) {
            // the screens the start opened (splash, push permission) are not this test's
            while (shadowOf(controller.get()).getNextStartedActivity() != null) {
            }
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            CoreEvent.post(100, "checkClose");
            assertTrue(splash.get().isFinishing());
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            assertEquals(start == 0 ? GuideActivity.class.getName() : null,
                    next == null ? null : next.getComponent().getClassName());
            splash.pause().stop().destroy();
        }
    }

    @Test
    public void dateWindowIncludesShowDateAndExcludesEndDate() {
        // Dates are formatted as yyyy-MM-dd, so only the day counts; yesterday and tomorrow are
        // one day, 86400000 ms, either side of now.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        long now = System.currentTimeMillis();
        String yesterday = day.format(now - 86400000L);
        String today = day.format(now);
        String tomorrow = day.format(now + 86400000L);
        AdsConfig config = new AdsConfig();
        config.setShowDate(today);
        config.setEndDate(tomorrow);
        // Today to tomorrow contains now, while yesterday to today does not, so the end date is
        // exclusive. A show date of tomorrow is not yet inside the window.
        assertTrue(config.asInterval());
        config.setShowDate(yesterday);
        config.setEndDate(today);
        assertFalse(config.asInterval());
        config.setShowDate(tomorrow);
        config.setEndDate(tomorrow);
        assertFalse(config.asInterval());
        // An end date that cannot be parsed makes asInterval true, even with tomorrow as the show
        // date.
        config.setEndDate("not a date");
        assertTrue(config.asInterval());
    }
}
