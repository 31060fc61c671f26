/*
 * Delivers pass-through push messages within the app by broadcast. Vendor code calls
 * postPassThroughMessage with the payload string. The receiver created by register gets the intent
 * and hands the string extra to its single OnPushListener, which in Push passes it on to every
 * bound listener. Delivery relies on a runtime-registered receiver, so messages posted before
 * register or after unregister are not received.
 */
package com.zalrevio.library_push_base.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.zalrevio.library_push_base.callback.OnPushListener;

public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "PushReceiver";

    private static final String ACTION_PASS_THROUGH = "com.zalrevio.push.pass_through";
    private static final String EXTRA_MESSAGE = "extra_message";

    private OnPushListener onPushListener;

    public PushReceiver(OnPushListener onPushListener) {
        this.onPushListener = onPushListener;
    }

    /**
     * 注册广播
     */
    public static PushReceiver register(Context context, OnPushListener onPushListener) {
        PushReceiver receiver = new PushReceiver(onPushListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PASS_THROUGH);
        // From API 33 (TIRAMISU) a runtime receiver must be flagged, and RECEIVER_NOT_EXPORTED
        // stops other apps' broadcasts from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        return receiver;
    }

    /**
     * 取消注册广播
     */
    public static void unregister(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }

        // Exceptions, such as the one for a receiver that is not registered, are printed and not
        // rethrown, so a repeated unregister does not throw.
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送透传消息广播
     */
    public static void postPassThroughMessage(Context context, String extra) {
        Intent intent = new Intent(ACTION_PASS_THROUGH);
        // Setting the package confines delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, extra);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        if (intent == null || ((action = intent.getAction()) == null)) {
            Log.e(TAG, "onReceive intent is null or action is null");
            return;
        }

        switch (action) {
            case ACTION_PASS_THROUGH:
                if (onPushListener != null) {
                    // An intent without the extra yields a null message, which is still passed on.
                    String message = intent.getStringExtra(EXTRA_MESSAGE);
                    onPushListener.onPassThroughMessage(context, message);
                }

                break;
            default:
                Log.e(TAG, "intent.getAction() is not support");
                break;
        }
    }
}
