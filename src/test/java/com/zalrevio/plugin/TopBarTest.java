/*
 * Checks that posting TopWidget.Params on the default EventBus changes the content view of a live
 * DaemonActivity. A show message appends one visible TextView with the given text, and a hide
 * message turns that same view GONE.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.plugin.utils.TopWidget;
import com.zalrevio.testutil.AppTestSupport;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TopBarTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so the next test starts from reset process state.
        AppTestSupport.resetProcessState();
    }

    @Test
    public void paramsShowAndHideTheBarOnLiveActivities() {
        ActivityController<DaemonActivity> controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Records the child count first, so the test can prove that exactly one view was added.
        int before = content.getChildCount();

        EventBus.getDefault().post(new TopWidget.Params(true, "系统维护中"));
        // Takes the bar as the last child, which relies on the bar being appended at the end of
        // the content view.
        TextView bar = (TextView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(before + 1, content.getChildCount());
        assertEquals("系统维护中", bar.getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // The hide message carries null text. The test checks visibility on the same reference, so
        // the view must stay in place rather than be replaced.
        EventBus.getDefault().post(new TopWidget.Params(false, null));
        assertEquals(View.GONE, bar.getVisibility());
        controller.pause().stop().destroy();
    }
}
