/*
 * Bootstraps the application: the host Application forwards its attachBaseContext and onCreate
 * calls here. attachBaseContext stores the application and sets a WebView data-directory suffix
 * for non-main processes on Android P and later. It then installs MultiDex, builds a list of
 * AppInit hooks from the app_init_items XML resource and calls each hook's attachBaseContext.
 * onCreate plants a debug logger, initialises OkGo with the WebView user agent and calls each
 * hook's onCreate. attachBaseContext must run first, because onCreate only iterates the list it
 * fills.
 */
package com.zalrevio.core;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MysoftMgr {
    /**
     * Static and only ever appended to, so hooks run in XML order; parsing again would add every
     * hook a second time.
     */
    private static final List<AppInit> initList = new ArrayList<>();
    private static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }

    public static void attachBaseContext(Application application) {
        sApplication = application;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = SystemHelper.getProcessName(application);
            if (!application.getPackageName().equals(processName)) {
                //new process use webview, need set data directory suffix
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Installed before the reflective loading below, so hook classes in secondary dex files
        // can be found.
        MultiDex.install(application);

        parserInitList(application);

        for (AppInit appInit : initList) {
            appInit.attachBaseContext(application);
        }
    }

    private static void parserInitList(Application application) {
        XmlResourceParser xml = null;
        try {
            xml = application.getResources().getXml(ResFinder.resId(application, "xml", "app_init_items"));
            // Starting at -1 makes the first loop pass skip the TEXT check and only advance the
            // parser.
            int eventType = -1;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.TEXT) {
                    // Each non-empty text node is taken as a fully qualified AppInit class name
                    // and instantiated through its no-argument constructor.
                    String className = xml.getText();
                    if (!TextUtils.isEmpty(className)) {
                        initList.add((AppInit) Class.forName(className).newInstance());
                    }
                }
                eventType = xml.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
    }

    public static void onCreate(Application application) {
        sApplication = application;

        if (SystemHelper.isDebug(application)) {
            // In debug builds every log line goes out under one tag, with the original tag moved
            // into the message text.
            Timber.plant(new Timber.DebugTree() {
                @Override
                protected void log(int priority, String tag, @NonNull String message, Throwable t) {
                    super.log(priority, "APPCloud", "TAG: " + tag + ", Message: " + message, t);
                }
            });
        }

        OkGo.getInstance().init(application);
        // HTTP requests reuse the WebView default user agent where API 17+ provides it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            HttpHeaders.setUserAgent(
                    WebSettings.getDefaultUserAgent(application)
            );
        }

        for (AppInit appInit : initList) {
            appInit.onCreate(application);
        }
    }
}
