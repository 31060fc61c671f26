/*
 * Bridges JavaScript calls to native web screens and relays events from those screens back to
 * JavaScript. onExecute picks the action and either starts WebActivity or ALiPayActivity or
 * reports an error. WebEvents then arrive over EventBus on the main thread, and onWebEvent turns
 * each one into a callback result or a JavaScript call in this WebView. EventBus registration made
 * in initialize is undone in onDestroy, which also releases the share receiver that event code 4
 * creates lazily.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.library_webview.activity.ALiPayActivity;
import com.zalrevio.library_webview.activity.WebActivity;
import com.zalrevio.library_webview.bean.ShareResult;
import com.zalrevio.library_webview.bean.WebConfig;
import com.zalrevio.library_webview.bean.WebEvent;
import com.zalrevio.library_webview.receiver.ShareBroadcastReceiver;

import java.util.Locale;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewPlugin extends BaseCordovaPlugin implements ShareBroadcastReceiver.OnReceiveCallback {

    /**
     * Constant names must match the action strings sent from JavaScript exactly, because
     * Action.valueOf does the lookup.
     */
    private enum Action {
        open,
        openWithAnimation,
        getAliPayOrderString
    }

    private ShareBroadcastReceiver shareReceiver;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (shareReceiver != null) shareReceiver.unregisterReceiver();
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {

        Action actionEnum;
        try {
            // An unknown action throws here, and the method returns false so Cordova treats it as
            // not handled.
            actionEnum = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        switch (actionEnum) {
            case open:
                WebConfig config = GsonInit.fromJson(args.getJSONObject(0), WebConfig.class);
                // vaild returns an empty message when the config is usable; any other text goes
                // back as the error and no page opens.
                String error = config.vaild();
                if (TextUtils.isEmpty(error)) {
                    WebActivity.start(activity, config);
                } else {
                    callback.error(error);
                }
                return true;
            case openWithAnimation:
                callback.error("Android端暂不支持");
                return true;
            case getAliPayOrderString:
                String url = args.getJSONObject(0).getString("url");
                // Only the prefix is checked, so both http and https pass, while an empty or
                // relative url is rejected before any screen starts.
                if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                    callback.error("url地址不合法");
                    return true;
                }
                ALiPayActivity.start(activity, url);
                return true;
            default:
                return true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebEvent(WebEvent event) {
        // Codes 1 to 3, like the share result, reuse the stored callback through keep(true) and
        // pass the event code as the first success value so JavaScript can tell open, close and
        // refresh apart.
        switch (event.code){
            case 1:
                callback.keep(true)
                        .success(1, "open");

                break;
            case 2:
                callback.keep(true)
                        .success(2, "close");
                break;
            case 3:
                callback.keep(true)
                        .success(3, "refresh");
                break;
            case 4:
                if (event.args != null && event.args.length > 0 && event.args[0] != null) {

                    // The receiver is built once; later events only change its share type, and
                    // args[0] must be an Integer for the cast.
                    if (shareReceiver == null) shareReceiver = new ShareBroadcastReceiver(activity, this);

                    shareReceiver.setShareType((Integer) event.args[0]);

                }

                break;
            case 5:
                if (event.args != null && event.args.length != 0 && event.args[0] != null)
                    callback.success(event.args[0].toString());
                else {
                    callback.error(CallbackWrapper.OTHER_ERROR_CODE, "获取失败,请检查网络或是否是有效的url支付");
                }
                break;
            case 6:

                // Needs exactly two args, a dotted function path and an optional argument; a null
                // path drops the event, and a null argument produces an empty argument list.
                if (event.args != null && event.args.length == 2) {

                    Object jsFun = event.args[0];

                    if (jsFun == null) return;

                    Object jsParams = event.args[1];
                    if (jsParams == null) {
                        webView.loadUrlIntoView(String.format(Locale.getDefault(), JS_CALL, jsString(jsFun.toString()), ""), false);

                    } else {
                        webView.loadUrlIntoView(String.format(Locale.getDefault(), JS_CALL, jsString(jsFun.toString()), jsString(jsParams.toString())), false);
                    }
                }

                break;
        }
    }


    /**
     * Walks the dotted name from window, keeping the parent in o, then applies the function with
     * that parent as this; path app.ui.notify with argument "hi" calls window.app.ui.notify("hi")
     * bound to window.app.ui.
     */
    private static final String JS_CALL = "javascript:(function(n,a){var o=window,f=window,s=n.split('.');"
            + "for(var i=0;i<s.length;i++){o=f;f=f[s[i]];}f.apply(o,a);})(%s,[%s])";

    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    @Override
    public void onReceive(ShareResult shareResult) {
        callback.keep(true)
                .success(4, GsonInit.toJson(shareResult));
    }
}
