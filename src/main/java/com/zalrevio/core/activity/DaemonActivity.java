/*
 * Hosts the Cordova web app as the main screen, with an optional splash, a network error overlay
 * and startup timing. onCreate registers for CoreEvent bus messages, opens the splash if
 * preferences allow, builds the web view and error overlay, then loads the launch URL through
 * DaemonAtyHelper. Cordova page messages and code-100 CoreEvents from the splash drive the overlay
 * and the timers. All timers live in one CompositeDisposable, which is cleared when the splash
 * closes or the page reloads and disposed in onDestroy. The time from opening the splash to
 * closing it is saved, and later starts use it to size a reload timer.
 */
package com.zalrevio.core.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.zalrevio.core.R;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.DaemonAtyHelper;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class DaemonActivity extends CordovaActivity {
    /**
     * Read from a boolean resource when the splash opens. When true, the timers below handle
     * splash timeout and reload; otherwise checkWebFinish runs on the first page finish.
     */
    private boolean notCheckSplashScreen;
    /**
     * Limits onPageFinished handling to once per load; the reload button resets it.
     */
    private boolean isPageFinished;

    private View loadErrorView;
    /**
     * Holds every pending timer and helper subscription. clear() cancels them and keeps the
     * container usable, while dispose() in onDestroy ends it.
     */
    private CompositeDisposable subscribe = new CompositeDisposable();
    private AppPrefs appPrefs;

    /**
     * Millis when the splash opened; 0 means no timing is pending, so a close time is recorded at
     * most once per opening.
     */
    private long mStartTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // appPrefs must be assigned before openSplash and initView, which both read it.
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        openSplash();
        initView();
        preCordovaLoad();
    }

    private void openSplash() {
        if (!appPrefs.isOpenSplash()) {
            return;
        }
        // Read before startCloseSplashTimer, which decides from this flag whether to start any
        // timers.
        notCheckSplashScreen = ResFinder.bool(this, "NOT_CHECK_SPLASH_SCREEN");
        startCloseSplashTimer();
        SplashActivity.start(this, false);
        mStartTime = System.currentTimeMillis();
    }

    private void initView() {
        // Runs before makeWebView so any engine setting it writes into preferences applies to the
        // new view.
        SystemHelper.autoSetWebViewEngine(preferences);

        appView = makeWebView();
        appView.getView().setId(ResFinder.generateViewId());

        int webTextZoom = appPrefs.getWebTextZoom();
        // A zero or negative zoom leaves the web view's default in place, and a failure while
        // applying it is only printed.
        if (webTextZoom > 0) {
            try {
                SystemHelper.setWebTextZoom(appView.getView(), webTextZoom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setContentView(appView.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the web view with addContentView, so the overlay sits on top of it.
        setLoadErrorView();

        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        // The plugin manager only exists after init, so this must follow it.
        cordovaInterface.onCordovaInit(appView.getPluginManager());

        // Wire the hardware volume controls to control media if desired.
        String volumePref = preferences.getString("DefaultVolumeStream", "").toLowerCase(Locale.ENGLISH);
        if ("media".equals(volumePref)) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        this.appView.getView().requestFocusFromTouch();
    }

    @Override
    protected CordovaWebView makeWebView() {
        CordovaWebView cordova = super.makeWebView();

        View webView = cordova.getEngine().getView();
        try {
            // Looked up by reflection because the engine view's type is not fixed. It exposes this
            // activity to page scripts as fireAndroid, where only @JavascriptInterface methods
            // such as setUnFireEvent are callable.
            Method addJavascriptInterface = webView.getClass().getMethod("addJavascriptInterface", Object.class, String.class);
            addJavascriptInterface.invoke(webView, this, "fireAndroid");
        } catch (Exception e) {
            Log.e(TAG, "makeWebView: " + e);
        }

        return cordova;
    }

    @JavascriptInterface
    public void setUnFireEvent(String unFireEvent) {
        Log.d(TAG, "setUnFireEvent: " + unFireEvent);
        CoreEvent.post(1300, "device_ready_timeout", unFireEvent);
    }

    @SuppressLint("InflateParams")
    private void setLoadErrorView() {
        // Inflated without a parent and attached as a full-screen layer over the web view.
        loadErrorView = LayoutInflater.from(this).inflate(R.layout.layout_load_error, null);
        addContentView(loadErrorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        checkNetwork();

        findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreEvent.post(1300, "user_click_reload_in_error_page");
                // With no network the overlay stays up and nothing reloads, but the click is still
                // reported.
                if (!SystemHelper.isNetworkValid(DaemonActivity.this)) {
                    return;
                }
                try {
                    // Reset so the next onPageFinished runs the finish handling again.
                    isPageFinished = false;
                    Method reload = appView.getView().getClass().getMethod("reload");
                    reload.invoke(appView.getView());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Old timers are cancelled before new ones start, so deadlines from the previous
                // load cannot fire during this one.
                subscribe.clear();
                startCloseSplashTimer();
                SplashActivity.start(DaemonActivity.this, true);
                loadErrorView.setVisibility(View.GONE);
            }
        });
    }

    private void checkNetwork() {
        if (SystemHelper.isNetworkValid(this)) {
            loadErrorView.setVisibility(View.GONE);
        } else {
            loadErrorView.setVisibility(View.VISIBLE);
            CoreEvent.post(1300, "no_network_when_app_cold_start");
        }
    }

    private void preCordovaLoad() {
        try {
            // The MPaaS helper is optional. If the class or method is absent, the failure is only
            // logged at debug level, and the finally block loads the launch URL either way.
            Class<?> c = Class.forName("com.zalrevio.mpaas.MPaaSHelper");
            Method inject = c.getMethod("preCordovaLoad", Activity.class);
            inject.invoke(null, this);
        } catch (Exception e) {
            Timber.d("not found preCordovaLoad");
        } finally {
            DaemonAtyHelper.loadUrl(this, launchUrl, subscribe);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful return for request 10501 reruns the helper's permission step with all
        // Cordova preferences.
        if (requestCode == 10501 && resultCode == RESULT_OK) {
            DaemonAtyHelper.priorityPermissions(this, preferences.getAll());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10501) {
            // The first denied permission posts one failure event and stops the loop; if all are
            // granted, nothing is posted.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    String tip = "权限获取失败";
                    CoreEvent.post(1200, tip);
                    return;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops bus events reaching this activity; dispose then cancels the
        // timers so their callbacks cannot act on the destroyed web view.
        EventBus.getDefault().unregister(this);
        if (subscribe != null) {
            subscribe.dispose();
        }
        super.onDestroy();
    }

    @Override
    public Object onMessage(String id, Object data) {
        switch (id) {
            case "onPageStarted":
                break;
            // Shows the overlay and returns null without passing the message to the superclass.
            case "onReceivedError":
                loadErrorView.setVisibility(View.VISIBLE);
                return null;
            case "onPageFinished":
                // Only the first finish message per load runs this; repeats go straight to the
                // superclass.
                if (!isPageFinished) {
                    // The helper check runs only when the splash timers are off, so exactly one
                    // mechanism governs closing the splash.
                    boolean constraintSplashOverTime = !notCheckSplashScreen;
                    if (constraintSplashOverTime) {
                        DaemonAtyHelper.checkWebFinish(appView.getView(), subscribe);
                    }
                    appView.getView().setBackgroundColor(Color.WHITE);
                    isPageFinished = true;
                }
                break;
        }
        return super.onMessage(id, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        switch (event.code) {
            case 100:
                String eventName = event.firstArg();
                switch (eventName) {
                    case "timeoutClose":
                        // The 20-second splash timer fired, so the error overlay lets the user
                        // reload.
                        loadErrorView.setVisibility(View.VISIBLE);
                        break;
                    case "userClose":
                    case "checkClose":
                        // Cancels every pending timer, including the reload timer.
                        subscribe.clear();
                        // Nothing is saved when no timing is pending, e.g. after an earlier close
                        // already recorded it.
                        if (mStartTime == 0) return;
                        // Example: splash opened at 1,000 ms and closed at 7,500 ms stores 6500.
                        int time = (int) (System.currentTimeMillis() - mStartTime);
                        mStartTime = 0;
                        //记录启动时间
                        PrefsHelper.getPrefs(AppPrefs.class).setStartUpTime(time);
                        break;
                }
                break;
        }
    }

    private void startCloseSplashTimer() {
        // Timers exist only when the resource flag is set; otherwise closing the splash relies on
        // checkWebFinish.
        if (notCheckSplashScreen) {
            // Hard cap: after 20 s the splash counts as timed out, and onCoreEvent then shows the
            // error overlay.
            subscribe.add(Observable.timer(20, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    CoreEvent.post(100, "timeoutClose");
                }
            }));
            /*
             * 启发式超时：按上次记录的启动耗时加 2 秒（至少 10 秒）后重新加载页面
             * */
            int time = PrefsHelper.getPrefs(AppPrefs.class).getStartUpTime();
            // Stored values of 0 or of 16000 and above start no reload timer. Example: 5000
            // becomes 7000 and is raised to 10000; 12000 becomes 14000.
            if (time > 0 && time < 16000) {
                time += 2000;
                if (time < 10000) {
                    time = 10000;
                }
                subscribe.add(Observable.timer(time, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        CoreEvent.post(1300, "reload_by_timeout");
                        // Reloads the engine's current URL in the same web view.
                        appView.getEngine().getCordovaWebView().loadUrlIntoView(appView.getEngine().getUrl(), false);
                    }
                }));
            }
        }
    }
}
