/*
 * Stand-in for the Meizu push service SDK, a remote vendor service no registry serves. It lets
 * the app run: support is answered from the device maker, and registration hands a push id made
 * from the app's own id and key to the receiver the manifest declares, as the service would.
 */
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Registers the app.
 */
public class PushManager {

    public static void register(Context context, String appId, String appKey) {
        Intent intent = new Intent(MzPushMessageReceiver.ACTION_REGISTER).setPackage(context.getPackageName());
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            intent.putExtra("code", "110000").putExtra("message", "appId and appKey are required");
        } else {
            intent.putExtra("code", "200").putExtra("pushId", UUID.nameUUIDFromBytes(
                    (context.getPackageName() + ":" + appId + ":" + appKey).getBytes(StandardCharsets.UTF_8)).toString());
        }
        context.sendBroadcast(intent);
    }
}
