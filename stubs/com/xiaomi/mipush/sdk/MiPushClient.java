/*
 * Stand-in for the Xiaomi MiPush service SDK, a remote vendor service no registry serves. It lets
 * the app run: registration hands a token made from the app's own id and key to the receiver the
 * manifest declares, as the service would.
 */
package com.xiaomi.mipush.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Registers the app. The service needs the phone-state permission: while it is missing the
 * receiver is asked for it instead.
 */
public class MiPushClient {
    private static final String[] REQUIRED = {Manifest.permission.READ_PHONE_STATE};

    public static void registerPush(Context context, String appId, String appKey) {
        List<String> missing = new ArrayList<>();
        for (String permission : REQUIRED) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION).setPackage(context.getPackageName());
        if (!missing.isEmpty()) {
            Logger.log("register waits for permissions " + missing);
            intent.putExtra(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_PERMISSIONS)
                    .putExtra(PushMessageReceiver.EXTRA_PERMISSIONS, missing.toArray(new String[0]));
        } else if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            Logger.log("receive a error message: invalid app id or key");
            intent.putExtra(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_COMMAND)
                    .putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushCommandMessage("register",
                            Collections.<String>emptyList(), 70000001L, "invalid app id or key"));
        } else {
            String token = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + appId + ":" + appKey)
                    .getBytes(StandardCharsets.UTF_8)).toString();
            intent.putExtra(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_COMMAND)
                    .putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushCommandMessage("register",
                            new ArrayList<>(Collections.singletonList(token)), 0L, null));
        }
        context.sendBroadcast(intent);
    }
}
