/*
 * Tests MGuidePagerPlugin and GuideActivity. The show action opens the guide for a result and
 * reports on one kept callback, the pager reveals its close button on the last of two pages, and
 * updateValue stores the guide version that SystemHelper.canLaunchGuide compares against. Each
 * test opens its own DaemonActivity, and tearDown resets process state so stored guide values do
 * not carry over.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.plugin.guide.GuideActivity;
import com.zalrevio.plugin.guide.MGuidePagerPlugin;
import com.zalrevio.testutil.AppTestSupport;
import com.zalrevio.testutil.AppTestSupport.Recorder;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private ActivityController<DaemonActivity> controller;
    private MGuidePagerPlugin plugin;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        plugin = AppTestSupport.plugin(controller.get(), "MGuidePagerPlugin");
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        AppTestSupport.resetProcessState();
    }

    @Test
    public void showOpensTheGuideAndAnswersOpenThenClose() throws Exception {
        Recorder recorder = new Recorder();
        plugin.execute("show", new JSONArray(), recorder);
        // show answers [1] at once when the guide opens, and [2] later on the same callback when
        // it closes.
        assertEquals("[1]", recorder.lastMessage());
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(GuideActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, started.intent).setup();
        GuideActivity activity = guide.get();
        View taste = activity.findViewById(id(activity, "taste"));
        android.support.v4.view.ViewPager pager = activity.findViewById(id(activity, "view_pager"));
        // The indicator has one child per page, so the guide has two pages.
        assertEquals(2, ((android.view.ViewGroup) activity.findViewById(id(activity, "indicator"))).getChildCount());
        // The close button shows on the last page only.
        assertEquals(View.GONE, taste.getVisibility());
        // With smoothScroll false the page changes at once, so visibility can be checked without
        // waiting for an animation.
        pager.setCurrentItem(1, false);
        assertEquals(View.VISIBLE, taste.getVisibility());
        pager.setCurrentItem(0, false);
        assertEquals(View.GONE, taste.getVisibility());
        pager.setCurrentItem(1, false);
        taste.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // a version update while the guide is open leaves the close notice to the show call
        plugin.execute("updateValue", new JSONArray("[3]"), new Recorder());
        // receiveResult delivers the guide's RESULT_OK back to DaemonActivity, and the show
        // callback then answers [2] even though updateValue ran in between.
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("[2]", recorder.lastMessage());
        guide.pause().stop().destroy();
    }

    @Test
    public void updateValueStoresTheGuideVersionThatCanLaunchGuideReads() throws Exception {
        // The first call returns true and the second false, so calling it records that the guide
        // was offered. Storing version 3 through updateValue makes it return true again.
        assertTrue(SystemHelper.canLaunchGuide(controller.get()));
        assertEquals(false, SystemHelper.canLaunchGuide(controller.get()));
        plugin.execute("updateValue", new JSONArray("[3]"), new Recorder());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(controller.get()).getInt("guide_version_code", 0));
        assertTrue(SystemHelper.canLaunchGuide(controller.get()));
    }

    private static int id(Activity activity, String name) {
        // Looks up a view id by name in the activity's package, so the test needs no compile-time
        // reference to the guide's layout ids.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
