/*
 * Records load milestones of the local index page through TrackManager and retries failed loads.
 * Cordova delivers onPageStarted, onReceivedError and onPageFinished through onMessage. An error
 * schedules a reload 500 ms later on the main thread, and a finished load writes the tracked
 * startup data into window.startupInfo. Lifecycle callbacks log foreground and background changes,
 * and onDestroy ends tracking and disposes a pending reload.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.plugin.white_screen_tracker.TrackManager;
import com.zalrevio.plugin.white_screen_tracker.entity.StartupInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

import timber.log.Timber;

public class WhiteScreenTrackerPlugin extends RxBaseCordovaPlugin {

    /**
     * Static, so every instance of this plugin shares one retry count, and it outlives any single
     * instance.
     */
    private static int mRetryTime = 0;
    /**
     * Keeps the pending reload timer so onDestroy can dispose it; the weak reference may already
     * be cleared by then.
     */
    private WeakReference<Disposable> subscribe;

    private void reloadPage() {
        // Clears the activity's private isPageFinished flag by reflection, then calls reload on
        // the WebView's view, also by reflection; if either member is missing, the exception is
        // printed and no reload happens.
        try {
            Class appClass = activity.getClass();
            Field field = appClass.getDeclaredField("isPageFinished");
            field.setAccessible(true);
            field.set(activity, false);
            webView.getView().getClass().getMethod("reload").invoke(webView.getView());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        TrackManager.getInstance().record(activity, "webview_init_finish");
    }

    @Override
    public Object onMessage(String id, Object data) {
        if (!TextUtils.isEmpty(id)) {
            switch (id) {
                case "onPageStarted":
                    TrackManager.getInstance().record(activity, "begin_load_local_index_html");
                    break;
                case "onReceivedError":
                    // The first two errors each schedule a reload and return "reload"; the third
                    // logs the failure and resets the count, so a fourth error begins a new round
                    // of two retries.
                    mRetryTime++;
                    if (mRetryTime > 2) {
                        TrackManager.getInstance().record(activity, "load_local_index_html_error");
                        mRetryTime = 0;
                    } else {
                        subscribe = new WeakReference<>(Observable.timer(500, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(aLong -> {
                                    reloadPage();
                                    Timber.d("load_local_index_html_retry");
                                }));
                        return "reload";
                    }
                    break;
                case "onPageFinished":
                    TrackManager.getInstance().record(activity, "load_local_index_html_finish");
                    StartupInfo startupInfo = TrackManager.getInstance().getStartupInfo();
                    // The JSON is assigned as an object literal; Locale.CHINA does not change a
                    // plain %s.
                    String js = String.format(Locale.CHINA, "window.startupInfo = %s", GsonInit.toJson(startupInfo));
                    webView.getEngine().evaluateJavascript(js, null);
                    break;
            }
        }
        return super.onMessage(id, data);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Stored logs are uploaded before the foreground event is recorded.
        TrackManager.getInstance().uploadStoreLogs(activity);
        TrackManager.getInstance().record(activity, "app_enter_foreground");
    }

    @Override
    public void onPause(boolean multitasking) {
        TrackManager.getInstance().record(activity, "app_enter_background");
        super.onPause(multitasking);
    }

    @Override
    public void onDestroy() {
        TrackManager.getInstance().exit();
        // The timer may have fired or been collected already; only a still-referenced disposable
        // is disposed.
        if (subscribe != null && subscribe.get() != null) {
            subscribe.get().dispose();
        }
        super.onDestroy();
    }
}
