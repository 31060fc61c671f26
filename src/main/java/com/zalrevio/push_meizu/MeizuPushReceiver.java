/*
 * Receives Meizu push SDK callbacks and turns the registration outcome into a success or failure
 * report to RegisterMgr under the meizu channel. Unregistration, notification arrival and clicks
 * are only logged. The builder, switch, tag, alias and deletion callbacks do nothing.
 */
package com.zalrevio.push_meizu;

import android.content.Context;
import android.util.Log;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.zalrevio.library_push_base.bean.PushChannel;
import com.zalrevio.library_push_base.utils.RegisterMgr;

public class MeizuPushReceiver extends MzPushMessageReceiver {
    private static final String TAG = MeizuPushReceiver.class.getSimpleName();

    /**
     * Left empty, so the builder handed in is not changed here.
     */
    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder builder) {

    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        Log.d(TAG, registerStatus.toString());
        // The status code is a string, so only the exact text "200" counts as success, and the
        // push id is then forwarded as the token.
        if ("200".equals(registerStatus.code)) {
            RegisterMgr.postSuccess(context, PushChannel.meizu, registerStatus.getPushId());
        } else {
            // Any other code, including null, is reported as a failure with the SDK's code and
            // message passed through unchanged.
            RegisterMgr.postFail(context, PushChannel.meizu, registerStatus.code, registerStatus.message);
        }
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unregisterStatus) {
        Log.d(TAG, unregisterStatus.toString());
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {

    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {

    }

    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        // Arrival is only logged, and nothing reaches RegisterMgr from here.
        Log.d(TAG, mzPushMessage.toString());
    }

    @Override
    public void onNotificationDeleted(Context context, MzPushMessage mzPushMessage) {

    }

    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        Log.d(TAG, mzPushMessage.toString());
    }
}
