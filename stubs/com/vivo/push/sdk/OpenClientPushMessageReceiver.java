/*
 * Stand-in for the vivo push service SDK, a remote vendor service no registry serves. It lets the
 * app run: support is answered from the device maker, and turning push on hands a token made
 * from the app's own id and key to the callback, as the service would.
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

/**
 * The app's receiver of the service: ACTION with EXTRA_REG_ID hands over the device's id.
 */
public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_REG_ID = "regId";

    @Override
    public void onReceive(Context context, Intent intent) {
        onReceiveRegId(context, intent.getStringExtra(EXTRA_REG_ID));
    }

    public abstract void onNotificationMessageClicked(Context context, UPSNotificationMessage msg);

    public abstract void onReceiveRegId(Context context, String regId);
}
