package com.zalrevio.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalrevio.core.R;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.testutil.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (see README): Robolectric plays the Android host, creating the real
 * Application and opening the launcher activity, and this prints what the app shows. It is not
 * part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        for (Object init : AppTestSupport.initList()) {
            System.out.println("AppInit ran: " + init.getClass().getName());
        }
        ActivityController<DaemonActivity> controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        Activity activity = controller.get();
        System.out.println("Launcher activity: " + activity.getClass().getName());
        System.out.println("Loaded URL: " + shadowOf(AppTestSupport.findWebView(activity)).getLastLoadedUrl());
        View overlay = (View) activity.findViewById(R.id.btn_reload).getParent();
        System.out.println("Error overlay shows: " + (overlay.getVisibility() == View.VISIBLE));
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Opened screen: " + next.getComponent().getClassName());
        }
        controller.pause().stop().destroy();
    }
}
