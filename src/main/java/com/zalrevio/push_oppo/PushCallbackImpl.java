/*
 * Implements every Heytap push result callback by logging its arguments and doing nothing else.
 * OppoPushClient subclasses it anonymously to override onRegister and calls super first, so the
 * register log line is kept. The unregister, push time and status callbacks stay log-only.
 */
package com.zalrevio.push_oppo;

import android.util.Log;

import com.heytap.msp.push.callback.ICallBackResultService;

public class PushCallbackImpl implements ICallBackResultService {

    private static final String TAG = "PushCallbackImpl";

    @Override
    public void onRegister(int responseCode, String registerID) {
        Log.d(TAG, "onRegister: responseCode = " + responseCode + ", registerID = " + registerID);
    }

    @Override
    public void onUnRegister(int responseCode) {
        Log.d(TAG, "onUnRegister: responseCode = " + responseCode);
    }

    @Override
    public void onSetPushTime(int code, String s) {
        Log.d(TAG, "onSetPushTime: code = " + code + ", s = " + s);
    }

    @Override
    public void onGetPushStatus(int responseCode, int status) {
        Log.d(TAG, "onGetPushStatus: responseCode = " + responseCode + ", status = " + status);
    }

    @Override
    public void onGetNotificationStatus(int responseCode, int status) {
        Log.d(TAG, "onGetNotificationStatus: responseCode = " + responseCode + ", status = " + status);
    }

}
