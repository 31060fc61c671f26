/*
 * Turns the XG push service's broadcasts into calls on one static MessageListener. onReceive reads
 * the intent's type extra and sends text messages, shown notifications and errors to the
 * listener's matching method. When no listener is registered, the broadcast is dropped, whereas
 * CustomPushClickReceiver keeps clicks. setPushBadge is separate: it sends a badge-count broadcast
 * that names the app's launcher activity.
 */
package com.zalrevio.plugin.xgpush;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushManager;

/**
 * The XG service's message receiver: pass-through messages, shown notifications and errors go to
 * the registered listener.
 */
public class HandleCustomMsg extends BroadcastReceiver {
    /**
     * Only one listener at a time: registering again replaces the previous one, and registering
     * null makes onReceive drop everything.
     */
    private static MessageListener messageListener;

    public static void registerMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (messageListener == null) {
            return;
        }
        // String.valueOf turns a missing type extra into "null", so the switch gets a non-null
        // value and falls to default.
        String type = String.valueOf(intent.getStringExtra(XGPushManager.EXTRA_TYPE));
        switch (type) {
            case XGPushManager.TYPE_TEXT:
                messageListener.onTransparentMessage(intent.getStringExtra(XGPushManager.EXTRA_CONTENT));
                break;
            case XGPushManager.TYPE_SHOWED:
                // A shown notification passes its custom content. Text messages and errors pass
                // the plain content extra.
                messageListener.onReceive(intent.getStringExtra(XGPushManager.EXTRA_CUSTOM_CONTENT));
                break;
            case XGPushManager.TYPE_ERROR:
                messageListener.onError(intent.getStringExtra(XGPushManager.EXTRA_CONTENT));
                break;
            default:
                break;
        }
    }

    /**
     * Sets the launcher badge of the app's launcher activity through the common badge broadcast;
     * 0 clears it.
     */
    public static void setPushBadge(Context context, int count) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launcher == null ? null : launcher.getComponent();
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // A negative count is sent as 0, so -3 clears the badge just as 0 does.
        badge.putExtra("badge_count", Math.max(count, 0));
        badge.putExtra("badge_count_package_name", context.getPackageName());
        // If the package has no launch intent, the class name is sent as null.
        badge.putExtra("badge_count_class_name", component == null ? null : component.getClassName());
        context.sendBroadcast(badge);
    }
}
