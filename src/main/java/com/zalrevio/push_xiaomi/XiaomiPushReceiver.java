/*
 * Receives MiPush SDK callbacks and passes them to the shared push layer. Pass-through payloads go
 * to PushReceiver, and the outcome of the register command goes to RegisterMgr as a success or a
 * failure for the xiaomi channel. A permission request from the SDK opens PermissionActivity.
 * Notification arrivals and clicks are only logged.
 */
package com.zalrevio.push_xiaomi;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zalrevio.library_push_base.bean.PushChannel;
import com.zalrevio.library_push_base.utils.PushReceiver;
import com.zalrevio.library_push_base.utils.RegisterMgr;
import com.zalrevio.push_xiaomi.activity.PermissionActivity;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Arrays;
import java.util.List;

public class XiaomiPushReceiver extends PushMessageReceiver {

    public static final String TAG = "XiaomiPushReceiver";

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.d(TAG, "onReceivePassThroughMessage: " + message.toString());
        PushReceiver.postPassThroughMessage(context, message.getContent());
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.d(TAG, "onNotificationMessageArrived: " + message.toString());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.d(TAG, "onNotificationMessageClicked:" + message.toString());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first command argument, or null when there are none. For register it is treated as
        // the registration id.
        String cmdArg = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            // A result code of 0 counts as success. Any other code is passed on as decimal text
            // together with the SDK's reason.
            if (message.getResultCode() == 0L) {
                Log.d(TAG, "onCommandResult: 注册成功, regId: " + cmdArg);
                RegisterMgr.postSuccess(context, PushChannel.xiaomi, cmdArg);
            } else {
                String reason = message.getReason();
                Log.d(TAG, "onCommandResult: 注册失败, message: " + message.toString());
                RegisterMgr.postFail(context, PushChannel.xiaomi, String.valueOf(message.getResultCode()), reason);
            }
        }
    }

    @Override
    public void onRequirePermissions(Context context, String[] permissions){
        Log.d(TAG, "onRequirePermissions: " + Arrays.toString(permissions));

        // Runtime permission prompts exist only from Android 6.0 (API 23). On older releases
        // nothing is started, because permissions there are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionActivity.start(context, permissions);
        }
    }
}
