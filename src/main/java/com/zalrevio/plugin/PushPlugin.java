/*
 * Connects the page to the push library and reports push events to a single registered JavaScript
 * callback. initialize connects the library, registers this plugin as its OnPushListener and sets
 * up the voice notification channel; onDestroy unregisters it. addEventListener stores the
 * callback. From then on, push-link intents arriving at launch or through onNewIntent are sent
 * with code 2, and pass-through messages with code 3, each keeping the callback open. Events that
 * arrive before registration are dropped, except a push-link intent still held by the activity,
 * which addEventListener replays.
 */
package com.zalrevio.plugin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.library_push_base.Push;
import com.zalrevio.library_push_base.bean.BindInfo;
import com.zalrevio.library_push_base.bean.ErrorInfo;
import com.zalrevio.library_push_base.bean.Manufacturer;
import com.zalrevio.library_push_base.callback.OnBindInfoCallback;
import com.zalrevio.library_push_base.callback.OnPushListener;
import com.zalrevio.plugin.push.VoiceHelper;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PushPlugin extends BaseCordovaPlugin implements OnPushListener {

    /**
     * Set by addEventListener and replaced by each later call; while it is null, events are only
     * logged.
     */
    private CallbackWrapper eventCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Push.getInstance().connect(activity);
        Push.getInstance().bindPushReceiver(this);
        VoiceHelper.initChannel(activity);
    }

    @Override
    public void onDestroy() {
        Push.getInstance().unbindPushReceiver(this);
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray params, CallbackWrapper callbackWrapper) throws JSONException {
        // Every action returns true, unknown ones included. An unknown action therefore gets no
        // invalid-action error and no callback.
        switch (action) {
            case "getBindInfo":
                getBindInfo(callbackWrapper);
                break;
            case "addEventListener":
                addEventListener(callbackWrapper);
                break;
            case "clearPushBadgeNumber":
                clearPushBadgeNumber();
                callbackWrapper.success();
                break;
            case "setPushBadgeNumber":
                // Arg 0 is the badge count.
                applyCount(params.getInt(0), callbackWrapper);
                break;
            default:
                break;
        }
        return true;
    }

    private void applyCount(int count, CallbackWrapper callbackWrapper) {
        try {
            // valueOf throws IllegalArgumentException when the lower-cased Build.MANUFACTURER has
            // no matching constant, and the catch turns that into an error. A matching brand other
            // than the one tested gets the unsupported-device error instead.
            if (Manufacturer.valueOf(Build.MANUFACTURER.toLowerCase(Locale.ROOT)) == Manufacturer.huawei) {
                Bundle extra = new Bundle();
                //需要额外提供包名与类名，用于定位到该标识所属的应用
                extra.putString("package", activity.getPackageName());
                extra.putString("class", "com.zalrevio.core.activity.LauncherActivity");
                extra.putInt("badgenumber", count);
                // Sets the count through the launcher's badge content provider; the package and
                // class identify which app icon the number belongs to.
                activity.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extra);
                callbackWrapper.success();
            } else {
                callbackWrapper.defError("当前机型不支持角标设置");
            }
        } catch (IllegalArgumentException e) {
            callbackWrapper.defError("品牌信息判断失败");
        }
    }

    private void getBindInfo(CallbackWrapper callbackWrapper) {
        // Answers asynchronously. The bind info is converted to JSON with Gson, and a conversion
        // failure is reported with code -2; a library error sends its error map as JSON text.
        Push.getInstance().getBindInfo(activity.getApplication(), new OnBindInfoCallback() {
            @Override
            public void onResult(BindInfo bindInfo) {
                try {
                    callbackWrapper.success(GsonInit.toJSONObject(bindInfo));
                } catch (JSONException e) {
                    callbackWrapper.error(-2, e.getMessage());
                }
            }

            @Override
            public void onError(Map<String, ErrorInfo> map) {
                callbackWrapper.defError(GsonInit.toJson(map));
            }
        });
    }

    private void addEventListener(CallbackWrapper callbackWrapper) {
        eventCallback = callbackWrapper;
        // Replays a push link that opened the activity before the page registered. Clearing the
        // intent keeps a later addEventListener call from sending it a second time.
        Intent intent = activity.getIntent();
        if (isPushScheme(intent)) {
            dispatchIntent(intent);
            activity.setIntent(null);
        }
    }

    private void clearPushBadgeNumber() {
        // Cancels all of the app's shown notifications; no count is set, unlike
        // setPushBadgeNumber.
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isPushScheme(intent)) {
            dispatchIntent(intent);
            activity.setIntent(null);
        }
    }

    private boolean isPushScheme(Intent intent) {
        if (intent == null) {
            return false;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }
        // Matches only URIs with scheme mic_scheme and exact path /push, so /push/ or any other
        // path is ignored.
        return "mic_scheme".equals(uri.getScheme()) && "/push".equals(uri.getPath());
    }

    private void dispatchIntent(Intent intent) {
        if (null == eventCallback) {
            Timber.e("eventCallback is null");
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        try {
            // The JSON payload may be wrapped between two '$' characters
            String uriStr = uri.toString();
            // Example: for a URI string ending in ?d=$X$, the text X between the first and last
            // '$' is parsed. With no '$', a single '$', or a '$' at index 0, the whole URI string
            // is parsed instead; that is not JSON, so the catch below takes over.
            int startIndex = uriStr.indexOf("$");
            int lastIndex = uriStr.lastIndexOf("$");
            String json = startIndex > 0 && lastIndex > startIndex ? uriStr.substring(startIndex + 1, lastIndex) : uriStr;
            JSONObject jsonObject = new JSONObject(json);
            eventCallback.keep(true).success(2, jsonObject);
        } catch (Exception e) {
            try {
                JSONObject jsonObject = new JSONObject();
                // Fallback: each query parameter with a non-empty value becomes a string field.
                // For example, ?id=7&tag= yields {"id":"7"}.
                Set<String> paramNames = uri.getQueryParameterNames();
                for (String name : paramNames) {
                    String value = uri.getQueryParameter(name);
                    if (!TextUtils.isEmpty(value)) {
                        jsonObject.put(name, value);
                    }
                }
                eventCallback.keep(true).success(2, jsonObject);
            } catch (JSONException exception) {
                eventCallback.defError(exception.toString());
            }
        }
    }

    @Override
    public void onPassThroughMessage(Context context, String message) {
        // The notice is shown even when no page callback is registered.
        VoiceHelper.sendNotice(context, message);
        if (null == eventCallback) {
            Timber.e("eventCallback is null");
            return;
        }
        eventCallback.keep(true).success(3, message);
    }

}
