/*
 * Registers itself with the local broadcast manager when constructed and listens until
 * unregisterReceiver is called. The owner sets the share type; onReceive pairs the code and
 * message of a type 3 broadcast with the stored type and passes the ShareResult to the callback.
 */
package com.zalrevio.library_webview.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrevio.library_webview.bean.ShareResult;

/**
 * Listens for the WeChat share results (the local broadcasts weixin.success.action and
 * weixin.fail.action of type 3) and hands each on with the share type last set.
 */
public class ShareBroadcastReceiver extends BroadcastReceiver {
    /**
     * Broadcasts whose "type" extra differs are dropped.
     */
    private static final int TYPE_SHARE = 3;

    private final Activity activity;
    private final OnReceiveCallback callback;
    /**
     * Zero until setShareType; it is read when a result arrives, not when the share was sent.
     */
    private int shareType;

    public ShareBroadcastReceiver(Activity activity, OnReceiveCallback callback) {
        this.activity = activity;
        this.callback = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction("weixin.success.action");
        filter.addAction("weixin.fail.action");
        LocalBroadcastManager.getInstance(activity).registerReceiver(this, filter);
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing type reads as -1 and is ignored; a missing code is reported as -1.
        if (intent.getIntExtra("type", -1) == TYPE_SHARE) {
            callback.onReceive(new ShareResult(shareType, intent.getIntExtra("code", -1), intent.getStringExtra("msg")));
        }
    }

    public interface OnReceiveCallback {
        void onReceive(ShareResult shareResult);
    }
}
