/*
 * Reads the Meizu app id and key from the app's manifest meta-data, accepts the channel only on a
 * Meizu-brand device with both values present, then registers with the Meizu push service.
 * isSupport fills the appId and appKey fields that init passes to PushManager.register, so it must
 * run first. The registration result arrives later through the Meizu receiver, and connect and
 * destroy only log.
 */
package com.zalrevio.push_meizu;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.util.MzSystemUtils;
import com.zalrevio.library_push_base.base.IPushClient;

/**
 * <p> 类说明：魅族推送统一实现类
 */
public class MeizuPushClient implements IPushClient {

    private static final String TAG = MeizuPushClient.class.getSimpleName();
    private String appId = "";
    private String appKey = "";

    @Override
    public boolean isSupport(Application app) {
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) {
                Bundle bundle = info.metaData;
                if (bundle != null) {
                    appId = bundle.getString("meizu_app_id");
                    appKey = bundle.getString("meizu_app_key");
                    // 取 "=" 之后的部分作为 appId
                    if (appId != null) {
                        // Keeps the text after the first "=": "id=123" gives "123", and with no
                        // "=" indexOf is -1, so substring(0) keeps the whole value.
                        appId = appId.substring(appId.indexOf("=") + 1);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A missing entry leaves null, which isEmpty also rejects; after a lookup failure the
        // fields keep their earlier values.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) return false;
        if (MzSystemUtils.isBrandMeizu(app)) return true;
        return false;
    }

    @Override
    public void init(Application app) {
        PushManager.register(app, appId, appKey);
    }

    @Override
    public void connect(Activity activity) {
        Log.d(TAG, "not support");
    }

    @Override
    public void destroy() {
        Log.d(TAG, "not support");
    }
}
