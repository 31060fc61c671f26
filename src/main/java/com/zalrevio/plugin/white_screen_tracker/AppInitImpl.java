/*
 * Records startup-flow events through TrackManager. Creating and destroying four known activity
 * classes, matched by full class name, are turned into fixed tags. CoreEvent codes either set
 * flags that decide which close tag is recorded when the splash or ad activity is destroyed, or
 * pass arbitrary tags straight to TrackManager. onCreate opens the database before it registers
 * callbacks and the subscriber, so the database exists before the first record call.
 */
package com.zalrevio.plugin.white_screen_tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.base.CoreEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class AppInitImpl implements AppInit, Application.ActivityLifecycleCallbacks {

    private Application application;
    /**
     * Set by codes 102 and 103. It is read and cleared when the ad activity is destroyed.
     */
    private boolean closeAdViewByUser;
    /**
     * Set by code 100 when its first argument is "userClose". It is read and cleared when the
     * splash activity is destroyed.
     */
    private boolean closeStartupCoverByWeb;

    @Override
    public void attachBaseContext(Context base) {

    }

    @Override
    public void onCreate(Application application) {
        this.application = application;
        TrackManager.getInstance().initDb(application);
        application.registerActivityLifecycleCallbacks(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        dispatchActivityEvent(activity, true);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispatchActivityEvent(activity, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        // Any code not listed here is ignored.
        switch (event.code) {
            case 100:
                if ("userClose".equals(event.firstArg())) {
                    closeStartupCoverByWeb = true;
                }
                break;
            case 102:
            case 103:
                closeAdViewByUser = true;
                break;
            case 1300:
                if (event.args != null) {
                    String tag = event.firstArg();
                    // A null or empty tag records nothing.
                    if (!TextUtils.isEmpty(tag)) {
                        String extra = null;
                        // Extra is filled only when there are exactly two arguments. With one
                        // argument, or three or more, it stays null.
                        if (event.args.length == 2) {
                            extra = event.args[1].toString();
                        }
                        Timber.d("tag: %s, extra: %s", tag, extra);
                        TrackManager.getInstance().record(application, tag, extra);
                    }
                }
                break;
        }
    }

    private void dispatchActivityEvent(Activity activity, boolean isCreate) {
        String className = activity.getClass().getName();
        Timber.d("isCreate: %s, name: %s", isCreate, className);
        // Only these exact class names are tracked. Renaming one of those classes silently stops
        // its events.
        switch (className) {
            case "com.zalrevio.core.activity.DaemonActivity":
                if (isCreate) {
                    // Creating the daemon activity starts a new startup session with a fresh id,
                    // and later logs are stamped with it.
                    TrackManager.getInstance().initStartupInfo(application);
                    TrackManager.getInstance().record(application, "app_cold_start");
                }
                break;
            case "com.zalrevio.core.activity.SplashActivity":
                if (isCreate) {
                    TrackManager.getInstance().record(application, "show_startup_cover");
                } else {
                    if (closeStartupCoverByWeb) {
                        TrackManager.getInstance().record(application, "close_startup_cover_by_web");
                        closeStartupCoverByWeb = false;
                    } else
                        TrackManager.getInstance().record(application, "close_startup_cover_by_20s");
                }
                break;
            case "com.zalrevio.plugin.ads.AdsActivity":
                if (isCreate) {
                    TrackManager.getInstance().record(application, "show_ad_view");
                } else {
                    if (closeAdViewByUser) {
                        TrackManager.getInstance().record(application, "close_ad_view_by_user");
                        closeAdViewByUser = false;
                    } else
                        TrackManager.getInstance().record(application, "close_ad_view_by_system");
                }
                break;
            case "com.zalrevio.plugin.guide.GuideActivity":
                if (isCreate)
                    TrackManager.getInstance().record(application, "show_guide_page");
                else
                    TrackManager.getInstance().record(application, "close_guide_page");
                break;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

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
}
