/*
 * Connects the shared push layer to the Xiaomi MiPush SDK. isSupport, init and reInit each call
 * bindIdKey first, which reads the app id and key from manifest meta-data into two static fields,
 * so none of them depends on another having run first. init registers with MiPush and installs an
 * SDK logger that copies log lines to logcat and turns SDK error lines into a failure report for
 * the xiaomi channel. The registration result itself arrives in XiaomiPushReceiver. reInit repeats
 * the registration and is used once runtime permissions are granted.
 */
package com.zalrevio.push_xiaomi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zalrevio.library_push_base.base.IPushClient;
import com.zalrevio.library_push_base.bean.PushChannel;
import com.zalrevio.library_push_base.utils.RegisterMgr;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

public class XiaomiPushClient implements IPushClient {

    private static final String TAG = "XiaomiPushClient";

    /**
     * Shared by every instance and by the static reInit. They stay "" until meta-data is read, and
     * they keep their previous value if the package lookup fails or there is no meta-data.
     */
    private static String appId = "";
    private static String appKey = "";

    private static void bindIdKey(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                Bundle bundle = appInfo.metaData;
                if (bundle != null) {
                    appId = bundle.getString("xiaomi_app_id", "");
                    appKey = bundle.getString("xiaomi_app_key", "");
                    // Keeps the text after the first '=', so "id=abc" becomes "abc". With no '=',
                    // indexOf gives -1 and substring(0) keeps the whole value.
                    appId = appId.substring(appId.indexOf("=") + 1);
                    appKey = appKey.substring(appKey.indexOf("=") + 1);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSupport(Application application) {
        bindIdKey(application);
        // Matches when either the model or the manufacturer, trimmed and lower-cased, is exactly
        // "xiaomi". " XIAOMI " matches, but "xiaomi inc" does not.
        return "xiaomi".equals(Build.MODEL.trim().toLowerCase())
                || "xiaomi".equals(Build.MANUFACTURER.trim().toLowerCase());
    }

    @Override
    public void init(final Application application) {
        bindIdKey(application);
        MiPushClient.registerPush(application, appId, appKey);

        Logger.setLogger(application, new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.d(TAG, content);
                if (!TextUtils.isEmpty(content)) {
                    // Only lines carrying this SDK error text are reported. They use the fixed
                    // code "-1" because the line carries no result code.
                    if (content.contains("receive a error message")) {
                        RegisterMgr.postFail(application, PushChannel.xiaomi, String.valueOf(-1), content);
                    }
                }
            }
        });
    }

    @Override
    public void connect(Activity activity) {
        Log.d(TAG, "not support");
    }

    @Override
    public void destroy() {
        Log.d(TAG, "not support");
    }

    public static void reInit(Context context){
        bindIdKey(context);
        MiPushClient.registerPush(context.getApplicationContext(), appId, appKey);
    }
}
