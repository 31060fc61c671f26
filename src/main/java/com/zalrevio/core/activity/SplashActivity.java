package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * The start-up cover shown over DaemonActivity while the page loads. It closes on CoreEvent 100
 * (userClose, checkClose or timeoutClose).
 */
public class SplashActivity extends Activity {
    private static final String RELOAD = "reload";

    /**
     * @param reload true when the cover is shown again for a reload rather than a cold start
     */
    public static void start(Context context, boolean reload) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra(RELOAD, reload);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        setContentView(ResFinder.layoutId(this, "activity_splash"));
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        if (event.code == 100) {
            if (!getIntent().getBooleanExtra(RELOAD, false)) {
                openStoredAd();
            }
            finish();
        }
    }

    /**
     * After a cold start the stored ad follows the cover; the ads plugin is found by name, so
     * no ad opens without it. With no ad the guide follows, once per guide version, as the ad
     * screen would open it.
     */
    private void openStoredAd() {
        boolean adOpened = false;
        try {
            Class<?> c = Class.forName("com.zalrevio.plugin.ads.AdsActivity");
            adOpened = (Boolean) c.getMethod("start", Context.class, boolean.class).invoke(null, this, false);
        } catch (Exception e) {
            Timber.d("not found AdsActivity");
        }
        if (!adOpened) {
            SystemHelper.launchGuide(this);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
