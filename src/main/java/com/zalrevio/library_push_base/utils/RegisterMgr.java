/*
 * Carries vendor registration results to Push through an app-internal broadcast. Vendor code calls
 * postSuccess or postFail with a PushChannel; both send the same action, limited to this package.
 * A RegisterReceiver created by register turns the extras back into OnRegisterListener calls.
 * register must come before any post call, because an implicit broadcast with no registered
 * receiver is not delivered. Each register call creates a new receiver and returns it for the
 * caller to pass to unregister later.
 */
package com.zalrevio.library_push_base.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.zalrevio.library_push_base.bean.ErrorInfo;
import com.zalrevio.library_push_base.bean.PushChannel;
import com.zalrevio.library_push_base.callback.OnRegisterListener;

/**
 * 注册管理
 */
public class RegisterMgr {
    private static final String TAG = "RegisterMgr";

    public static BroadcastReceiver register(Context context, OnRegisterListener onRegisterListener) {
        BroadcastReceiver receiver = new RegisterReceiver(onRegisterListener);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RegisterReceiver.ACTION);
        // From API 33 (TIRAMISU) a runtime receiver must state whether it is exported, and
        // RECEIVER_NOT_EXPORTED stops other apps from sending it this action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
        return receiver;
    }

    public static void unregister(Context context, BroadcastReceiver broadcastReceiver) {
        // Null arguments are ignored. Unlike PushReceiver.unregister, this does not catch an
        // exception from unregisterReceiver, such as the one for a receiver that was never
        // registered.
        if (context != null && broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
        }
    }

    public static void postSuccess(Context context, PushChannel pushChannel, String deviceToken) {
        Intent intent = new Intent(RegisterReceiver.ACTION);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        // The enum goes in as a Serializable extra and comes back out through getSerializableExtra
        // and a cast.
        intent.putExtra(RegisterReceiver.EXTRA_PUSH_CHANNEL, pushChannel);
        intent.putExtra(RegisterReceiver.EXTRA_SUCCESS, true);
        intent.putExtra(RegisterReceiver.EXTRA_DEVICE_TOKEN, deviceToken);
        context.sendBroadcast(intent);
    }

    public static void postFail(Context context, PushChannel pushChannel, String errorCode, String errorMessage) {
        Intent intent = new Intent(RegisterReceiver.ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(RegisterReceiver.EXTRA_PUSH_CHANNEL, pushChannel);
        intent.putExtra(RegisterReceiver.EXTRA_SUCCESS, false);
        // No token is sent on failure; instead an ErrorInfo built from the code and message
        // travels as an extra that is read back with getParcelableExtra.
        intent.putExtra(RegisterReceiver.EXTRA_ERROR_INFO, new ErrorInfo(errorCode, errorMessage));
        context.sendBroadcast(intent);
    }

    private static class RegisterReceiver extends BroadcastReceiver {
        private static final String ACTION = "com.zalrevio.push.register";

        private static final String EXTRA_PUSH_CHANNEL = "pushChannel";
        private static final String EXTRA_SUCCESS = "success";
        private static final String EXTRA_DEVICE_TOKEN = "deviceToken";
        private static final String EXTRA_ERROR_INFO = "errorInfo";

        RegisterReceiver(OnRegisterListener onRegisterListener) {
            this.onRegisterListener = onRegisterListener;
        }

        private OnRegisterListener onRegisterListener;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !ACTION.equals(intent.getAction())) {
                Log.e(TAG, "onReceive intent is null or action is invalid");
                return;
            }

            PushChannel pushChannel = (PushChannel) intent.getSerializableExtra(EXTRA_PUSH_CHANNEL);
            // A missing success flag defaults to false, so such an intent counts as a failure,
            // with a null ErrorInfo if that extra is also absent.
            boolean isSuccess = intent.getBooleanExtra(EXTRA_SUCCESS, false);

            // With a null listener the intent passes the check and is then dropped.
            if (onRegisterListener != null) {
                if (isSuccess) {
                    String deviceToken = intent.getStringExtra(EXTRA_DEVICE_TOKEN);
                    onRegisterListener.onSuccess(pushChannel, deviceToken);
                } else {
                    ErrorInfo errorInfo = intent.getParcelableExtra(EXTRA_ERROR_INFO);
                    onRegisterListener.onFail(pushChannel, errorInfo);
                }
            }
        }
    }
}
