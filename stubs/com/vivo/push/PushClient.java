/*
 * Stand-in for the vivo push service SDK, a remote vendor service no registry serves. It lets the
 * app run: support is answered from the device maker, and turning push on hands a token made
 * from the app's own id and key to the callback, as the service would.
 */
package com.vivo.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.push.util.VivoPushException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The app's connection to the service, configured by the manifest meta-data
 * com.vivo.push.app_id and com.vivo.push.api_key.
 */
public class PushClient {
    private static PushClient instance;

    private final Context context;
    private String appId;
    private String apiKey;
    private String regId;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public boolean isSupport() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void initialize() throws VivoPushException {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            appId = metaData == null ? null : String.valueOf(metaData.get("com.vivo.push.app_id"));
            apiKey = metaData == null ? null : metaData.getString("com.vivo.push.api_key");
        } catch (PackageManager.NameNotFoundException e) {
            throw new VivoPushException(e.getMessage());
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(apiKey)) {
            throw new VivoPushException("com.vivo.push.app_id and com.vivo.push.api_key are required");
        }
    }

    public void turnOnPush(IPushActionListener listener) {
        if (apiKey == null) {
            listener.onStateChanged(101);
            return;
        }
        regId = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + appId + ":" + apiKey)
                .getBytes(StandardCharsets.UTF_8)).toString();
        listener.onStateChanged(0);
    }

    public String getRegId() {
        return regId;
    }
}
