/*
 * Stand-in for the Tencent XG push service SDK, a remote vendor service no registry serves. It
 * lets the app run: registration hands a token made from the app's own access id and key (the
 * manifest meta-data XG_V2_ACCESS_ID and XG_V2_ACCESS_KEY) to the callback, as the service would;
 * messages and clicks reach the app as the broadcasts named in XGPushManager.
 */
package com.tencent.android.tpush;

import android.content.Context;

/**
 * The token the service gave this device. The vendor-channel and debug settings have no effect
 * here: the stand-in registers through no vendor channel.
 */
public class XGPushConfig {
    static String token;

    public static void enableOtherPush(Context context, boolean enable) {
    }

    public static void setMiPushAppId(Context context, String appId) {
    }

    public static void setMiPushAppKey(Context context, String appKey) {
    }

    public static void setMzPushAppId(Context context, String appId) {
    }

    public static void setMzPushAppKey(Context context, String appKey) {
    }

    public static void setHuaweiDebug(boolean enable) {
    }

    public static void enableDebug(Context context, boolean enable) {
    }

    public static String getToken(Context context) {
        return token;
    }
}
