/*
 * Stand-in for the Tencent XG push service SDK, a remote vendor service no registry serves. It
 * lets the app run: registration hands a token made from the app's own access id and key (the
 * manifest meta-data XG_V2_ACCESS_ID and XG_V2_ACCESS_KEY) to the callback, as the service would;
 * messages and clicks reach the app as the broadcasts named in XGPushManager.
 */
package com.tencent.android.tpush;

import android.content.Context;

/**
 * Settings of the service, and the token it gave this device.
 */
public class XGPushConfig {
    static String token;
    static boolean otherPush;
    static String miPushAppId;
    static String miPushAppKey;
    static String mzPushAppId;
    static String mzPushAppKey;
    static boolean debug;

    public static void enableOtherPush(Context context, boolean enable) {
        otherPush = enable;
    }

    public static void setMiPushAppId(Context context, String appId) {
        miPushAppId = appId;
    }

    public static void setMiPushAppKey(Context context, String appKey) {
        miPushAppKey = appKey;
    }

    public static void setMzPushAppId(Context context, String appId) {
        mzPushAppId = appId;
    }

    public static void setMzPushAppKey(Context context, String appKey) {
        mzPushAppKey = appKey;
    }

    public static void setHuaweiDebug(boolean enable) {
        debug = enable;
    }

    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }

    public static String getToken(Context context) {
        return token;
    }
}
