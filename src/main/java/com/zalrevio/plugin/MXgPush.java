/*
 * Cordova plugin that connects the page to a push notification service. initialize reads vendor
 * app ids and keys from string resources, registers this object as the listener for custom
 * messages and notification clicks, configures the push service and registers the device. The page
 * calls addEventListener once, and that callback context is kept and reused to report every later
 * event, each tagged with one of the integer codes below. A click saved under "pushData" in
 * preferences is delivered, then removed, when the listener is added. The other actions return the
 * device token, clear or set the badge, and open a system auto-start settings screen.
 */
package com.zalrevio.plugin;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.zalrevio.core.L;
import com.zalrevio.core.MBuildConfig;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.xgpush.CustomPushClickReceiver;
import com.zalrevio.plugin.xgpush.HandleCustomMsg;
import com.zalrevio.plugin.xgpush.MessageListener;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXgPush extends MCordovaPlugin implements MessageListener {

    /**
     * Action names the page passes to execute; onExecute compares them with equals.
     */
    private final static String ACTION_ADDEVENTLISTENER = "addEventListener";
    private final static String ACTION_BIND_INFO = "getBindInfo";
    private final static String ACTION_CLEAR = "clearPushBadgeNumber";
    private final static String ACTION_SETPUSHBADGENUMBER = "setPushBadgeNumber";
    private final static String ACTION_AUTOSTARTMANAGER = "autoStartManager";

    private final static int ONRECEIVED = 1;//收到推送消息回调
    private final static int NOTIFICATION_CLICK = 2;//通知栏消息点击回调
    private final static int MESSAGE = 3;//透传消息回调
    private final static int ERROR = 4;//错误回调
    private static final String TAG = "MXgPush";
    /**
     * Context from the latest addEventListener call. Until then it is null, and the listener
     * methods drop incoming events.
     */
    private CallbackContext mCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        String xmIds = getContext().getResources().getString(ResourceUtils.string("xm_appid"));
        String xmAppkeys = getContext().getResources().getString(ResourceUtils.string("xm_appkey"));
        String mzIds = getContext().getResources().getString(ResourceUtils.string("mz_appid"));
        String mzAppkeys = getContext().getResources().getString(ResourceUtils.string("mz_appkey"));
        // Each resource may hold several values separated by ':'. Every branch below takes the
        // first one, so "a:b" yields "a", and a string without ':' is used whole.
        String[] xmIdArray = xmIds.split(":");
        String[] xmAppkeyArray = xmAppkeys.split(":");
        String[] mzIdArray = mzIds.split(":");
        String[] mzAppkeyArray = mzAppkeys.split(":");
        String xmId, xmAppkey, mzId, mzAppkey;
        if (MBuildConfig.isRelease()) {
            xmId = xmIdArray[0];
            xmAppkey = xmAppkeyArray[0];
            mzId = mzIdArray[0];
            mzAppkey = mzAppkeyArray[0];
        } else if (MBuildConfig.isRemote()) {
            xmId = xmIdArray[0];
            xmAppkey = xmAppkeyArray[0];
            mzId = mzIdArray[0];
            mzAppkey = mzAppkeyArray[0];
        } else if (MBuildConfig.isBeta()) {
            xmId = xmIdArray[0];
            xmAppkey = xmAppkeyArray[0];
            mzId = mzIdArray[0];
            mzAppkey = mzAppkeyArray[0];
        } else {
            xmId = xmIdArray[0];
            xmAppkey = xmAppkeyArray[0];
            mzId = mzIdArray[0];
            mzAppkey = mzAppkeyArray[0];
        }
        HandleCustomMsg.registerMessageListener(this);
        CustomPushClickReceiver.registerMessageListener(this);
        XGPushConfig.enableOtherPush(getContext(), true);
        XGPushConfig.setMiPushAppId(getContext(), xmId);
        XGPushConfig.setMiPushAppKey(getContext(), xmAppkey);
        XGPushConfig.setMzPushAppId(getContext(), mzId);
        XGPushConfig.setMzPushAppKey(getContext(), mzAppkey);
        XGPushConfig.setHuaweiDebug(true);
        XGPushConfig.enableDebug(getContext(), true);
        // Registration completes asynchronously and its result is only logged; the token is read
        // later through getBindInfo.
        XGPushManager.registerPush(getContext(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                L.d(TAG, "注册成功，设备token为：" + data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                L.d(TAG, "注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
        });
        L.d(TAG, "信鸽推送初始化");
    }

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        L.d(TAG, "execute, action:" + action);
        if (ACTION_ADDEVENTLISTENER.equals(action)) {
            mCallbackContext = callbackContext;
            // A click recorded while no listener existed is replayed once to the new context and
            // then deleted, so it is not reported twice.
            String pushData = PrefsUtils.getString(getContext(), "pushData");
            if (!TextUtils.isEmpty(pushData)) {
                callback(NOTIFICATION_CLICK, mCallbackContext, true, pushData);
                PrefsUtils.remove(getContext(), "pushData");
            }
            return true;
        } else if (ACTION_BIND_INFO.equals(action)) {
            JSONObject bindInfoObj = new JSONObject();
            bindInfoObj.put("deviceToken", XGPushConfig.getToken(getContext()));
            // keepCallback leaves the JavaScript callback registered after this result.
            PluginResult pr = new PluginResult(PluginResult.Status.OK, bindInfoObj);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
        } else if (ACTION_CLEAR.equals(action)) {
            // cancelAll removes every notification this app has posted, and the badge count is
            // reset to zero to match.
            NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            //取消所有
            nm.cancelAll();
            HandleCustomMsg.setPushBadge(getContext(), 0);
            success(callbackContext);
        } else if (ACTION_SETPUSHBADGENUMBER.equals(action)) {
            // optInt(0) yields 0 when the first argument is missing or not a number, which clears
            // the badge.
            HandleCustomMsg.setPushBadge(getContext(), args.optInt(0));
            success(callbackContext);
        } else if (ACTION_AUTOSTARTMANAGER.equals(action)) {
            try {
                ComponentName comp;
                // The manufacturer name is lowercased and matched by substring against three known
                // values, each mapped to its own settings activity.
                String mobileType = Build.MANUFACTURER.toLowerCase();
                L.d(TAG,mobileType);
                Intent intent = new Intent();
                // The flag allows the activity to be started from any Context, not only an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (mobileType.contains("xiaomi")) {
                    comp = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                } else if (mobileType.contains("huawei")) {
                    comp = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                } else if (mobileType.contains("meizu")) {
                    comp = new ComponentName("com.meizu.safe", "com.meizu.safe.permission.PermissionMainActivity");
                } else {
                    // Other manufacturers get an error result, and returning true still marks the
                    // action as handled.
                    error(callbackContext, getErrJson("暂不支持该系统手机设置自启动"));
                    return true;
                }
                intent.setComponent(comp);
                getContext().startActivity(intent);
                success(callbackContext);
            } catch (Exception e) {
                error(callbackContext, getErrJson("跳转失败"));
            }
        } else {
            // Unknown actions return false; every handled action falls through to return true.
            return false;
        }
        return true;
    }

    /**
     * Clicks, pass-through messages, receipts and errors each go through mCallbackContext with
     * their own code, and getMessage parses the payload as JSON.
     */
    @Override
    public void onNotificationClicked(String msg) {
        L.d(TAG, "onNotificationClicked:" + msg);
        if (mCallbackContext != null) {
            callback(NOTIFICATION_CLICK, mCallbackContext, true, getMessage(msg));
        }
    }

    @Override
    public void onTransparentMessage(String msg) {
        L.d(TAG, "onTransparentMessage:" + msg);
        if (mCallbackContext != null) {
            callback(MESSAGE, mCallbackContext, true, getMessage(msg));
        }
    }

    @Override
    public void onReceive(String msg) {
        L.d(TAG, "onReceive:" + msg);
        if (mCallbackContext != null) {
            callback(ONRECEIVED, mCallbackContext, true, getMessage(msg));
        }
    }

    @Override
    public void onError(String msg) {
        if (mCallbackContext != null) {
            callback(ERROR, mCallbackContext, true, getErrJson(msg));
        }
    }

    /**
     * Parses the custom content as a JSON object. On a parse failure it reports an error on
     * mCallbackContext and returns null, so the caller then passes null as the event data.
     */
    private JSONObject getMessage(String customContentString) {
        //返回的便是推送的自定义消息
        JSONObject obj = null;
        try {
            obj = new JSONObject(customContentString);
        } catch (JSONException e) {
            error(mCallbackContext, "解析推送数据异常," + e.getMessage());
        }
        return obj;
    }
}
