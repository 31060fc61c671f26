/*
 * Checks two start-up rules under Robolectric. The first test gives MysoftMgr a list of AppInit
 * class names through XmlApp, with an unknown name in the middle. It expects only the init before
 * that name to be loaded and attached. The second test makes every ResFinder.bool return true and
 * sends RxJava's computation timers to a TestScheduler. For each stored start-up time it builds a
 * DaemonActivity, moves the clock ahead and checks whether a reload_by_timeout CoreEvent was
 * posted. tearDown resets the Rx hooks and process state after each test.
 */
package com.zalrevio.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.util.Xml;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.testutil.AppTestSupport;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

/**
 * The rules the start rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    /**
     * The count is static because the loader creates its own instances from the class name, so the
     * test can only read the count through the class.
     */
    public static class FirstInit implements AppInit {
        static int attached;

        @Override
        public void attachBaseContext(Context base) {
            attached++;
        }

        @Override
        public void onCreate(Application application) {
        }
    }

    /**
     * Resets the scheduler hook, so this test's TestScheduler does not reach later tests, and
     * clears the process state the start-up code left behind.
     */
    @After
    public void tearDown() throws Exception {
        RxJavaPlugins.reset();
        AppTestSupport.resetProcessState();
    }

    @Test
    public void badClassNameEndsTheListAndKeepsTheOnesBefore() throws Exception {
        // Valid, unknown, valid: the third item shows that loading stops at the unknown name
        // rather than skipping it.
        String xml = "<items><item>" + FirstInit.class.getName() + "</item>"
                + "<item>com.zalrevio.NoSuchInit</item><item>" + FirstInit.class.getName() + "</item></items>";
        // Both are cleared first, because the process state and the static count may hold values
        // from an earlier test in the same JVM.
        AppTestSupport.resetProcessState();
        FirstInit.attached = 0;

        MysoftMgr.attachBaseContext(new XmlApp(xml));

        // If the unknown name were skipped, two inits would load and attached would be 2.
        assertEquals(1, AppTestSupport.initList().size());
        assertEquals(1, FirstInit.attached);
    }

    /**
     * Splash timers run only with NOT_CHECK_SPLASH_SCREEN; this shadow turns it on.
     */
    @Implements(ResFinder.class)
    public static class ShadowResFinder {
        /**
         * Returns true for every name, not only NOT_CHECK_SPLASH_SCREEN. instrumentedPackages on
         * the test lets Robolectric shadow this non-framework class.
         */
        @Implementation
        public static boolean bool(Context context, String name) {
            return true;
        }
    }

    public static class ReloadListener {
        final List<String> tags = new ArrayList<>();

        @Subscribe
        public void onEvent(CoreEvent event) {
            // Collects only code 1300, recording its first argument as the tag.
            if (event.code == 1300) {
                tags.add(event.firstArg());
            }
        }
    }

    @Test
    @Config(shadows = ShadowResFinder.class, instrumentedPackages = "com.zalrevio.core.utils")
    public void reloadTimerArmsOnlyForStoredTimesFrom1To15999() {
        TestScheduler scheduler = new TestScheduler();
        // With every computation timer on this scheduler, a timer fires only when advanceTimeBy
        // moves the clock, so no real time passes.
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        // 0 and 16000 lie just outside the range, 1 and 15999 on its edges, and 5000 inside it.
        int[] times = {0, 1, 5000, 15999, 16000};
        boolean[] armed = {false, true, true, true, false};
        for (int i = 0; i < times.length; i++) {
            // Stored before the activity is set up, so the activity sees this round's value.
            PrefsHelper.getPrefs(AppPrefs.class).setStartUpTime(times[i]);
            ReloadListener listener = new ReloadListener();
            EventBus.getDefault().register(listener);
            ActivityController<DaemonActivity> controller = Robolectric.buildActivity(DaemonActivity.class).setup();

            // An armed timer has to fire within these 19999 ms for the assertion to see its event.
            scheduler.advanceTimeBy(19999, TimeUnit.MILLISECONDS);
            // Runs any work posted to the main thread, so an event posted there arrives before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("time " + times[i], armed[i], listener.tags.contains("reload_by_timeout"));

            // The activity is torn down and the listener removed each round, so neither carries
            // over into the next time.
            controller.pause().stop().destroy();
            EventBus.getDefault().unregister(listener);
        }
    }

    /**
     * An Application whose app_init_items is the given XML text.
     */
    private static class XmlApp extends Application {
        private final String xml;

        XmlApp(String xml) {
            this.xml = xml;
        }

        @Override
        public String getPackageName() {
            // Uses the real test application's package name, which the start-up code needs to look
            // up its resources.
            return RuntimeEnvironment.getApplication().getPackageName();
        }

        @Override
        public Context getApplicationContext() {
            // Returning itself means code that asks for the application context still gets the
            // XML-backed resources.
            return this;
        }

        @SuppressWarnings("deprecation")
        @Override
        public Resources getResources() {
            // Built on the real assets and configuration. The constructor is deprecated, hence the
            // suppression.
            Resources real = RuntimeEnvironment.getApplication().getResources();
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public XmlResourceParser getXml(int id) {
                    try {
                        XmlPullParser parser = Xml.newPullParser();
                        parser.setInput(new StringReader(xml));
                        // close is answered with null because the pull parser has no close method;
                        // every other call is forwarded to the parser.
                        return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                                new Class<?>[]{XmlResourceParser.class}, (proxy, method, args) ->
                                        "close".equals(method.getName()) ? null : method.invoke(parser, args));
                    } catch (Exception e) {
                        // getXml cannot throw checked exceptions, so a setup failure is rethrown
                        // as unchecked.
                        throw new IllegalStateException(e);
                    }
                }
            };
        }
    }
}
