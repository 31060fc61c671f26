/*
 * The WeChat SDK opens this activity with its result intent. onCreate and onNewIntent pass that
 * intent to the API, which calls back onReq or onResp on this instance. The activity finishes when
 * the intent is not handled or once a callback has run. onResp turns the SDK command into a small
 * type number and a result, then publishes them twice: on EventBus and as a local broadcast.
 */
package com.zalrevio.core.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalrevio.plugin.WeixinPlugin;
import com.zalrevio.plugin.mweixin.MWeixin;
import com.zalrevio.plugin.weixin.WeixinEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * WeChat's answer to the app: the SDK hands the response to onResp, which passes it on as the
 * WeixinEvent that WeixinPlugin waits for and the local broadcast that MWeixin waits for.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API is built with the app id that WeixinPlugin reports. When handleIntent returns
        // false the intent held nothing for the SDK, so there is nothing to wait for.
        api = WXAPIFactory.createWXAPI(this, WeixinPlugin.appId());
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest answer when the running activity is
        // reused.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not served; the activity just closes.
        finish();
    }

    /**
     * Login answers the JSON {code, state, lang, country}, a mini program its extMsg, pay its
     * prepayId and every failure WeChat's errStr. MWeixin's broadcast types are the same but 5 for
     * pay.
     */
    @Override
    public void onResp(BaseResp resp) {
        int type;
        // Starts as WeChat's error text, so failures and the share case (type 3) carry errStr; the
        // success branches below replace it.
        Object result = resp.errStr;
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                type = 1;
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    result = loginJson((SendAuth.Resp) resp);
                }
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                type = 2;
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    result = ((WXLaunchMiniProgram.Resp) resp).extMsg;
                }
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                type = 3;
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                type = 4;
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    result = ((PayResp) resp).prepayId;
                }
                break;
            default:
                // Commands not listed here close the activity without posting anything, so no
                // listener hears of them.
                finish();
                return;
        }
        EventBus.getDefault().post(new WeixinEvent(type, resp.errCode, result));
        boolean ok = resp.errCode == BaseResp.ErrCode.ERR_OK;
        // Example: a successful pay answer posts WeixinEvent type 4 with the prepayId. It then
        // broadcasts ACTION_WEIXIN_SUCCESS with type 5, code ERR_OK and the prepayId as text.
        Intent broadcast = new Intent(ok ? MWeixin.ACTION_WEIXIN_SUCCESS : MWeixin.ACTION_WEIXIN_FAIL)
                .putExtra("type", type == 4 ? 5 : type)
                .putExtra("code", resp.errCode)
                .putExtra("msg", result == null ? null : result.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        finish();
    }

    private static JSONObject loginJson(SendAuth.Resp resp) {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, so a login answer missing lang or country
        // yields JSON without that key.
        try {
            json.put("code", resp.code);
            json.put("state", resp.state);
            json.put("lang", resp.lang);
            json.put("country", resp.country);
        } catch (JSONException e) {
            Timber.e(e);
        }
        return json;
    }
}
