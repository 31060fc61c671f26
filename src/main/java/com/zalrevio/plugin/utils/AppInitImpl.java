/*
 * Keeps a top bar in step with every live activity. Lifecycle callbacks add each created activity
 * to a list and drop it on destroy. Each TopWidget.Params event posted on EventBus is stored, then
 * either shown on a bar per activity, created on first need, or used to hide the bars that already
 * exist. When any activity resumes, the last stored params are applied again, so an activity
 * created after the event also gets its bar. onCreate must run before events arrive, because it
 * registers the subscriber.
 */
package com.zalrevio.plugin.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalrevio.core.base.AppInit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppInitImpl implements AppInit {

    /**
     * Holds activities in creation order. Both the lifecycle callbacks and the MAIN-mode
     * subscriber run on the main thread, so the list and the map are used from that thread only.
     */
    private List<Activity> activities = new ArrayList<>();
    private Map<Activity, TopWidget.Bar> topBars = new HashMap<>();

    /**
     * Holds the last params received, including a hide request. It is replayed on resume.
     */
    private TopWidget.Params tempParams;

    @Override
    public void attachBaseContext(Context base) {

    }

    @Override
    public void onCreate(Application application) {
        EventBus.getDefault().register(this);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The replay goes through every tracked activity, not only the one being resumed.
                // That pass builds the bar for any activity that has none yet.
                if (tempParams != null) {
                    onTopWidgetParamsChanged(tempParams);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
                // Drops the destroyed activity's bar so the map no longer holds that activity.
                topBars.remove(activity);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTopWidgetParamsChanged(TopWidget.Params p) {
        tempParams = p;
        if (p.show) {
            for (Activity activity : activities) {
                TopWidget.Bar bar = topBars.get(activity);
                if (bar == null) {
                    bar = TopWidget.generateBar(activity);
                    topBars.put(activity, bar);
                }
                TopWidget.show(bar, p);
            }
        } else {
            // Hiding only touches bars that already exist and does not remove them, so a later
            // show reuses the same bar.
            for (Map.Entry<Activity, TopWidget.Bar> entry : topBars.entrySet()) {
                TopWidget.Bar bar = entry.getValue();
                if (bar != null) {
                    bar.layout.setVisibility(View.GONE);
                }
            }
        }
    }
}
