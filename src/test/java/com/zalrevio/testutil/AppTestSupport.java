package com.zalrevio.testutil;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zalrevio.core.MysoftMgr;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

import org.greenrobot.eventbus.EventBus;

/**
 * Shared test helpers: the web view of a host activity, and clearing the process-wide state that
 * Robolectric keeps between tests (the EventBus and MysoftMgr's list of AppInits).
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static WebView findWebView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The plugin as Cordova creates it for a call from the page.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CordovaPlugin> T plugin(CordovaActivity activity, String feature) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (T) ((CordovaWebView) field.get(activity)).getPluginManager().getPlugin(feature);
    }

    /**
     * Stands where WeChat's SDK meets the app (WeChat is not on the device): the requests are kept
     * in sent.
     */
    public static IWXAPI recordingApi(List<BaseReq> sent) {
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if ("sendReq".equals(method.getName())) {
                        sent.add((BaseReq) args[0]);
                        return true;
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    public static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static Object getField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Plays the page's part of a call: the plugin's results are recorded here.
     */
    public static class Recorder extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        public Recorder() {
            this("callback-1");
        }

        public Recorder(String callbackId) {
            super(callbackId, null);
        }

        /**
         * Waits up to 10 s for the first result.
         */
        public PluginResult await() throws InterruptedException {
            for (int i = 0; i < 200 && results.isEmpty(); i++) {
                Thread.sleep(50);
            }
            return last();
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        public PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        /**
         * The last result's message as JSON text (a string comes quoted).
         */
        public String lastMessage() {
            return last() == null ? null : last().getMessage();
        }

        public boolean lastIsError() {
            return last().getStatus() == PluginResult.Status.ERROR.ordinal();
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Object> initList() throws Exception {
        Field field = MysoftMgr.class.getDeclaredField("initList");
        field.setAccessible(true);
        return (List<Object>) field.get(null);
    }

    /**
     * Called after each test, so the next test's Application starts from a clean process.
     */
    public static void resetProcessState() throws Exception {
        initList().clear();
        Thread.setDefaultUncaughtExceptionHandler(null);
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
    }
}
