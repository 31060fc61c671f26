/*
 * Stand-in for the Tencent XG push service SDK, a remote vendor service no registry serves. It
 * lets the app run: registration hands a token made from the app's own access id and key (the
 * manifest meta-data XG_V2_ACCESS_ID and XG_V2_ACCESS_KEY) to the callback, as the service would;
 * messages and clicks reach the app as the broadcasts named in XGPushManager.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Registers the app. The service's broadcasts: ACTION_PUSH_MESSAGE with EXTRA_TYPE (TYPE_TEXT: a
 * pass-through EXTRA_CONTENT; TYPE_SHOWED: a shown notification's EXTRA_CUSTOM_CONTENT; TYPE_ERROR:
 * EXTRA_CONTENT names the error) and ACTION_CLICK with the clicked notification's
 * EXTRA_CUSTOM_CONTENT.
 */
public class XGPushManager {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.xg.vip.action.PUSH_MESSAGE";
    public static final String ACTION_CLICK = "com.tencent.android.xg.vip.action.ACTION_NOTIFICATION_CLICKED";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_SHOWED = "showed";
    public static final String TYPE_ERROR = "error";

    public static void registerPush(Context context, XGIOperateCallback callback) {
        Object accessId = null;
        Object accessKey = null;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                accessId = metaData.get("XG_V2_ACCESS_ID");
                accessKey = metaData.get("XG_V2_ACCESS_KEY");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // no meta-data: refused below
        }
        if (accessId == null || accessKey == null) {
            callback.onFail(null, 10004, "XG_V2_ACCESS_ID and XG_V2_ACCESS_KEY are required");
            return;
        }
        XGPushConfig.token = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + accessId + ":" + accessKey)
                .getBytes(StandardCharsets.UTF_8)).toString();
        callback.onSuccess(XGPushConfig.token, 0);
    }
}
