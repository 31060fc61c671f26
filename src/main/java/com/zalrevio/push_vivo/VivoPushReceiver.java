/*
 * Receives vivo push callbacks. Clicked notifications are only logged, and a delivered regId is
 * reported to RegisterMgr under the vivo channel.
 */
package com.zalrevio.push_vivo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalrevio.library_push_base.bean.PushChannel;
import com.zalrevio.library_push_base.utils.RegisterMgr;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class VivoPushReceiver extends OpenClientPushMessageReceiver {
    private static final String TAG = VivoPushReceiver.class.getSimpleName();

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
        Log.d(TAG, "message:" + msg.toString());
    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        Log.d(TAG, "regId:" + regId);
        // A null or empty regId is reported as a failure with code "-1" and a fixed message
        // instead of a token.
        if (!TextUtils.isEmpty(regId)) {
            RegisterMgr.postSuccess(context, PushChannel.vivo, regId);
        } else {
            RegisterMgr.postFail(context, PushChannel.vivo, String.valueOf(-1), "获取token失败");
        }
    }
}
