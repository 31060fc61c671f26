/*
 * Turns on crash capture when the application is created, unless the manifest meta-data holds a
 * non-empty sdkVersionCode string. attachBaseContext does nothing.
 */
package com.zalrevio.plugin.fast;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.fastlib.crash.CrashCaptor;

public class AppInitImpl implements AppInit {

    @Override
    public void attachBaseContext(Context base) {

    }

    @Override
    public void onCreate(Application application) {
        // This stays null when the lookup throws, when there is no meta-data or when the key is
        // missing, and each of those cases still turns on crash capture.
        String version = null;
        try {
            Bundle metaData = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                version = metaData.getString("sdkVersionCode");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(version)) {
            CrashCaptor.init(application);
        }
    }
}
