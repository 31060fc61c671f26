/*
 * Stand-in for the OPPO HeytapPush service SDK, a remote vendor service no registry serves. It
 * lets the app run: support is answered from the device maker, and registration hands a token
 * made from the app's own key and secret to the callback, as the service would.
 */
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The app's connection to the service.
 */
public class HeytapPushManager {
    private static String registerId;

    public static void init(Context ctx, boolean debug) {
        registerId = null;
    }

    /**
     * The service runs on OPPO's own systems (OPPO, OnePlus, realme).
     */
    public static boolean isSupportPush() {
        String maker = Build.MANUFACTURER.toLowerCase();
        return maker.equals("oppo") || maker.equals("oneplus") || maker.equals("realme");
    }

    public static void register(Context ctx, String appKey, String appSecret, ICallBackResultService callback) {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            callback.onRegister(-2, "appKey and appSecret are required");
            return;
        }
        registerId = UUID.nameUUIDFromBytes((ctx.getPackageName() + ":" + appKey + ":" + appSecret)
                .getBytes(StandardCharsets.UTF_8)).toString();
        callback.onRegister(0, registerId);
    }

    public static String getRegisterID() {
        return registerId;
    }

    /**
     * Notifications are allowed here; there is nothing to ask.
     */
    public static void requestNotificationPermission() {
    }
}
