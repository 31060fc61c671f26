package com.zalrevio.core.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

import timber.log.Timber;

/**
 * Facts about the app and the device.
 */
public class SystemHelper {

    /**
     * The current process's name; the package name when it can't be told.
     */
    public static String getProcessName(Context context) {
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        }
        return StrUtils.isEmpty(name) ? context.getPackageName() : name;
    }

    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Falls back to the system WebView when the engine the "webview" preference names is missing.
     */
    public static void autoSetWebViewEngine(CordovaPreferences preferences) {
        String engine = preferences.getString("webview", null);
        if (engine == null) {
            return;
        }
        try {
            Class.forName(engine);
        } catch (ClassNotFoundException e) {
            preferences.set("webview", SystemWebViewEngine.class.getCanonicalName());
        }
    }

    /**
     * Sets the text zoom of a WebView-like view, found by reflection since the engine view type
     * is not fixed.
     */
    public static void setWebTextZoom(View webView, int zoom) throws Exception {
        Object settings = webView.getClass().getMethod("getSettings").invoke(webView);
        settings.getClass().getMethod("setTextZoom", int.class).invoke(settings, zoom);
    }

    public static boolean isNetworkValid(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The "CHANNEL" meta-data of the manifest, or "未配置渠道" when there is none.
     */
    public static String getChannel(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String channel = metaData == null ? null : metaData.getString("CHANNEL");
            return StrUtils.isEmpty(channel) ? "未配置渠道" : channel;
        } catch (PackageManager.NameNotFoundException e) {
            return "未配置渠道";
        }
    }

    /**
     * True when the app has guide images and the guide version stored under guide_version_code
     * has not been shown yet; that version then counts as shown.
     */
    public static boolean canLaunchGuide(Context context) {
        int arrayId = ResFinder.arrayId(context, "guide_img_ids");
        if (arrayId == 0 || context.getResources().getStringArray(arrayId).length == 0) {
            return false;
        }
        int version = PreferenceManager.getDefaultSharedPreferences(context).getInt("guide_version_code", 0);
        AppPrefs appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        if (version == appPrefs.getGuideShownVersion()) {
            return false;
        }
        appPrefs.setGuideShownVersion(version);
        return true;
    }

    /**
     * Opens the guide when canLaunchGuide allows it. The guide is started by class name; if that
     * activity is not present, startActivity throws and the error is logged.
     */
    public static void launchGuide(Context context) {
        if (canLaunchGuide(context)) {
            try {
                Intent intent = new Intent();
                intent.setClassName(context, "com.zalrevio.plugin.guide.GuideActivity");
                context.startActivity(intent);
            } catch (Exception e) {
                Timber.e("未添加引导页插件");
            }
        }
    }
}
