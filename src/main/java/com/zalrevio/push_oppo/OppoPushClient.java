/*
 * Reads the OPPO app key and secret from manifest meta-data, initialises the Heytap push SDK, asks
 * whether the device supports it, then registers and reports the register id to RegisterMgr under
 * the oppo channel. isSupport must run before init, because it fills the appKey and appSecret
 * fields and is where HeytapPushManager.init runs ahead of register. Results come through a
 * PushCallbackImpl subclass, and connect and destroy only log.
 */
package com.zalrevio.push_oppo;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.heytap.msp.push.HeytapPushManager;
import com.zalrevio.library_push_base.base.IPushClient;
import com.zalrevio.library_push_base.bean.PushChannel;
import com.zalrevio.library_push_base.utils.RegisterMgr;

public class OppoPushClient implements IPushClient {

    private static final String TAG = "OppoPushClient";
    private String appKey = "";
    private String appSecret = "";

    @Override
    public boolean isSupport(Application app) {
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) {
                Bundle bundle = info.metaData;
                if (bundle != null) {
                    appKey = bundle.getString("oppo_app_key");
                    appSecret = bundle.getString("oppo_app_secret");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            return false;
        }
        // Reached only when both values are present; the manager is initialised here so that
        // isSupportPush below and register in init act on an initialised SDK.
        HeytapPushManager.init(app, true);
        return HeytapPushManager.isSupportPush();
    }

    @Override
    public void init(Application app) {
        HeytapPushManager.register(app, appKey, appSecret, new PushCallbackImpl() {
            @Override
            public void onRegister(int responseCode, String registerID) {
                super.onRegister(responseCode, registerID);
                // A response code of 0 is success. Any other code is reported as a failure, with
                // the code as text and the register id passed in the message slot.
                if (responseCode == 0) {
                    RegisterMgr.postSuccess(app, PushChannel.oppo, registerID);
                } else {
                    RegisterMgr.postFail(app, PushChannel.oppo, String.valueOf(responseCode), registerID);
                }
            }
        });
        // An id the SDK already holds is reported at once, so success can reach RegisterMgr both
        // here and again from the callback.
        String regId = HeytapPushManager.getRegisterID();
        if (!TextUtils.isEmpty(regId)) {
            RegisterMgr.postSuccess(app, PushChannel.oppo, regId);
        }
    }

    @Override
    public void connect(Activity activity) {
        Log.d(TAG, "not support");
    }

    @Override
    public void destroy() {
        Log.d(TAG, "not support");
    }

    @Override
    public void requestNotificationPermission() {
        HeytapPushManager.requestNotificationPermission();
    }
}
