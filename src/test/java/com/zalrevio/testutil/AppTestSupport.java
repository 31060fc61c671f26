package com.zalrevio.testutil;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalrevio.core.MysoftMgr;

import java.lang.reflect.Field;
import java.util.List;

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
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
    }
}
