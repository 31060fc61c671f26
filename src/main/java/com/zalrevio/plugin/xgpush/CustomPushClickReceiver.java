package com.zalrevio.plugin.xgpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushManager;
import com.zalrevio.core.util.PrefsUtils;

/**
 * The XG service's click receiver. A click that comes before any listener (the app was opened by
 * it) is kept under pushData, where MXgPush picks it up.
 */
public class CustomPushClickReceiver extends BroadcastReceiver {
    private static MessageListener messageListener;

    public static void registerMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String content = intent.getStringExtra(XGPushManager.EXTRA_CUSTOM_CONTENT);
        if (messageListener != null) {
            messageListener.onNotificationClicked(content);
        } else {
            PrefsUtils.putString(context, "pushData", content);
        }
    }
}
