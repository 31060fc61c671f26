/*
 * Checks that vivo push is configured in manifest meta-data and supported on the device, then
 * initialises the vivo PushClient and turns push on, reporting the outcome to RegisterMgr under
 * the vivo channel. The configuration is held only in locals, so init does not depend on isSupport
 * having run. connect and destroy only log.
 */
package com.zalrevio.push_vivo;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zalrevio.library_push_base.base.IPushClient;
import com.zalrevio.library_push_base.bean.PushChannel;
import com.zalrevio.library_push_base.utils.RegisterMgr;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.util.VivoPushException;

public class VivoPushClient implements IPushClient {

    private static final String TAG = VivoPushClient.class.getSimpleName();

    @Override
    public boolean isSupport(Application app) {
        int vivoId = 0;
        String vivoKey = "";
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) {
                Bundle bundle = info.metaData;
                if (bundle != null) {
                    // Bundle.getInt gives 0 when the entry is absent or not stored as an integer,
                    // and the vivoId > 0 check below then rejects it.
                    vivoId = bundle.getInt("com.vivo.push.app_id");
                    vivoKey = bundle.getString("com.vivo.push.api_key");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The SDK's own support check is evaluated last, so it is queried only once both values
        // are present.
        if (vivoId > 0 && !TextUtils.isEmpty(vivoKey)
                && PushClient.getInstance(app).isSupport()) {
            return true;
        }
        return false;
    }

    @Override
    public void init(Application app) {
        try {
            PushClient.getInstance(app).initialize();
            PushClient.getInstance(app).turnOnPush(new IPushActionListener() {

                @Override
                public void onStateChanged(int state) {
                    // State 0 means push was turned on, and the current regId is reported. Any
                    // other state is reported as a failure, with the state as the code and no
                    // message.
                    if (state == 0) {
                        Log.d(TAG, "打开push成功");
                        RegisterMgr.postSuccess(app, PushChannel.vivo, PushClient.getInstance(app).getRegId());
                    } else {
                        Log.d(TAG, "打开push异常[" + state + "]");
                        RegisterMgr.postFail(app, PushChannel.vivo, String.valueOf(state), null);
                    }
                }
            });
        } catch (VivoPushException e) {
            // A VivoPushException only prints its trace, so in that case RegisterMgr hears nothing
            // from this method.
            e.printStackTrace();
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
}
