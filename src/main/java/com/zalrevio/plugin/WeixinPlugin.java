/*
 * Exposes WeChat login, payment, mini-program launch and sharing to JavaScript through the WeChat
 * open SDK. initialize must run first: it resolves the app id, creates and registers the IWXAPI
 * instance and builds the ShareHandler that every share action uses. onExecute checks the
 * arguments of each action and either sends an SDK request directly or runs an RxJava chain whose
 * result reaches ShareObserver or PayObserver. Replies that come later as WeixinEvent over
 * EventBus are handed to the stored callback by onWeixinEvent.
 */
package com.zalrevio.plugin;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.request.PostRequest;
import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.core.utils.BuildEnv;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.weixin.ShareHandler;
import com.zalrevio.plugin.weixin.WeixinEvent;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WeixinPlugin extends RxBaseCordovaPlugin {

    /**
     * Names must equal the action strings from JavaScript, because onExecute resolves them with
     * Action.valueOf.
     */
    private enum Action {
        isInstalled,
        login,
        launchMiniProgram,
        pay,
        payWithOrder,
        shareText,
        shareImage,
        shareWebPage,
        shareMusic,
        shareMiniProgram
    }

    /**
     * All three are set once in initialize; PayObserver reads wxapi and appId, so no action works
     * before initialization.
     */
    private IWXAPI wxapi;
    private String appId;
    private ShareHandler shareHandler;

    /**
     * Reads the weixin_appid string resource, which holds either one id or four ids joined by
     * colons. With four parts the one at BuildEnv.index() is used, so "a:b:c:d" with index 2 gives
     * "c"; with one part that part is used, which also drops trailing colons; any other count
     * returns the raw string unchanged.
     */
    public static synchronized String appId(){
        String id = ResFinder.string(APPContext.get(), "weixin_appid");
        //支持4种appID
        String[] split = id.split(":");
        if(split.length == 1){
            id = split[0];
        } else if(split.length == 4){
            id = split[BuildEnv.index()];
        }
        Timber.d("id:%s", id);
        return id;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        EventBus.getDefault().register(this);

        appId = appId();
        wxapi = WXAPIFactory.createWXAPI(activity, appId);
        // The same id creates and registers the API and is later copied into every PayReq.
        wxapi.registerApp(appId);

        shareHandler = new ShareHandler(activity);
    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {


        Action actionEnum;
        try {
            // Unknown actions throw here and make the method return false.
            actionEnum = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        switch (actionEnum) {
            case isInstalled:
                int isInstalled = 0;
                // The answer is sent as 1 or 0 rather than as a boolean.
                if (wxapi.isWXAppInstalled()) isInstalled = 1;
                callback.success(isInstalled);
                return true;
            case login:
                JSONObject params = args.getJSONObject(0);
                SendAuth.Req req = new SendAuth.Req();
                // Missing scope or state become empty strings through optString; this branch sends
                // no callback result itself.
                req.scope = params.optString("scope");
                req.state = params.optString("state");
                wxapi.sendReq(req);
                return true;
            case pay:
                // Arguments are the order endpoint, the request body as a string and an optional
                // content type.
                String url = args.optString(0);
                final String urlParams = args.optString(1);
                String contentType = args.optString(2);
                // optString returns an empty string for a missing argument, so this check also
                // catches absent ones.
                if (StrUtils.isEmpty(url) || StrUtils.isEmpty(urlParams)) {
                    callback.paramsError("url和params不能为空");
                    return true;
                }

                // The HTTP call runs synchronously inside map on an io thread, the reply is
                // checked in the next map, and only an accepted order reaches PayObserver on the
                // main thread.
                Observable.just(args)
                        .map(new Function<JSONArray, JSONObject>() {
                            @Override
                            public JSONObject apply(JSONArray jsonArray) throws Exception {
                                // Without a content type the body is sent as JSON.
                                Response response = OkGo.<String>post(url)
                                        .upString(urlParams,
                                                StrUtils.isEmpty(contentType) ? HttpParams.MEDIA_TYPE_JSON : MediaType.parse(contentType))
                                        .execute();

                                // A failed status or a null body falls through to close the
                                // response and throw.
                                if (response.isSuccessful()) {
                                    ResponseBody body = response.body();
                                    if (body != null)
                                        return new JSONObject(body.string());
                                }
                                response.close();
                                // The thrown message carries the HTTP reason phrase and becomes
                                // the text passed to PayObserver.onError.
                                throw new Exception("请求失败：" + response.message());
                            }
                        })
                        .map(new Function<JSONObject, JSONObject>() {
                            @Override
                            public JSONObject apply(JSONObject jsonObject) throws Exception {
                                // optString turns a numeric errcode 0 into "0", so a number or a
                                // string passes. The order is accepted only when errcode is 0 and
                                // data.success is true; otherwise errmsg, empty if absent, becomes
                                // the error, and a missing data object throws a JSONException
                                // instead.
                                String errCode = jsonObject.optString("errcode");
                                String errMsg = jsonObject.optString("errmsg");

                                if ("0".equals(errCode)) {
                                    JSONObject orderObject = jsonObject.getJSONObject("data");
                                    if (orderObject.optBoolean("success")) {
                                        return orderObject;
                                    }
                                }

                                throw new Exception(errMsg);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.<JSONObject>bindToLifecycle())
                        .subscribe(new PayObserver());
                return true;
            case payWithOrder:
                // Takes an order already prepared by the caller and hands it straight to
                // PayObserver, with no HTTP step and no thread switch.
                JSONObject orderInfo = args.optJSONObject(0);
                if (orderInfo == null){
                    callback.paramsError("params不能为空");
                    return true;
                }
                Observable.just(orderInfo)
                        .compose(this.<JSONObject>bindToLifecycle())
                        .subscribe(new PayObserver());

                return true;
            case launchMiniProgram:
                JSONObject miniPrams = args.optJSONObject(0);

                if (miniPrams == null)  {
                    callback.paramsError("params不能为空");
                    return true;
                }

                String userName = miniPrams.optString("userName");
                String path = miniPrams.optString("path");
                // miniProgramType defaults to 0 when absent, and path may be empty.
                int miniProgramType = miniPrams.optInt("miniProgramType", 0);

                if (StrUtils.isEmpty(userName)){
                    callback.paramsError("userName不能为空");
                    return true;
                }

                WXLaunchMiniProgram.Req wxLaunchMiniProgramReq = new WXLaunchMiniProgram.Req();
                wxLaunchMiniProgramReq.userName = userName;  // 填小程序原始id
                wxLaunchMiniProgramReq.path = path;                   //拉起小程序页面的可带参路径，不填默认拉起小程序首页
                wxLaunchMiniProgramReq.miniprogramType = miniProgramType;// 可选打开 开发版，体验版和正式版
                wxapi.sendReq(wxLaunchMiniProgramReq);

                return true;
            case shareText:
                JSONObject shareTextParams = args.optJSONObject(0);
                // Scene 1 sets the circle flag passed to ShareHandler; any other value, including
                // a missing one that optInt reads as 0, clears it.
                int shareTextScene = args.optInt(1);
                boolean shareText2Circle = shareTextScene == 1;

                if (shareTextParams == null) {
                    callback.paramsError("params不能为空");
                    return true;
                }
                final String text = shareTextParams.optString("text");

                if (StrUtils.isEmpty(text)) {
                    callback.paramsError("text不能为空");
                    return true;
                }

                // The share call runs on an io thread and its Boolean outcome reaches
                // ShareObserver on the main thread; the later share actions follow the same
                // pattern.
                Observable.just(1)
                        .map(new Function<Integer, Boolean>() {
                            @Override
                            public Boolean apply(Integer integer) throws Exception {
                                return shareHandler.shareText(shareText2Circle, text);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.<Boolean>bindToLifecycle())
                        .subscribe(new ShareObserver());

                return true;

            case shareImage:
                JSONObject imageParams = args.optJSONObject(0);
                int shareImage = args.optInt(1);
                boolean shareImage2Circle = shareImage == 1;

                if (imageParams == null){
                    callback.paramsError("params不能为空");
                    return true;
                }
                final String imageUrl = imageParams.optString("url");

                if (StrUtils.isEmpty(imageUrl)){
                    callback.paramsError("url不能为空");
                    return true;
                }

                Observable.just(1)
                        .map(new Function<Integer, Boolean>() {
                            @Override
                            public Boolean apply(Integer integer) throws Exception {
                                return shareHandler.shareImage(shareImage2Circle, imageUrl);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.<Boolean>bindToLifecycle())
                        .subscribe(new ShareObserver());

                return true;
            case shareWebPage:
                JSONObject webpageParams = args.optJSONObject(0);
                int shareWebPageScene = args.optInt(1);
                final boolean shareWebPage2Circle = shareWebPageScene == 1;

                if (webpageParams == null){
                    callback.paramsError("params不能为空");
                    return true;
                }
                final String webpageUrl = webpageParams.optString("webpageUrl");
                final String title = webpageParams.optString("title");
                final String description = webpageParams.optString("description");
                // Only webpageUrl and title are required; description and thumbData may be empty.
                final String thumbData = webpageParams.optString("thumbData");

                if (StrUtils.isEmpty(webpageUrl) || StrUtils.isEmpty(title)){
                    callback.paramsError("webpageUrl和title不能为空");
                    return true;
                }

                Observable.just(1)
                        .map(new Function<Integer, Boolean>() {
                            @Override
                            public Boolean apply(Integer integer) throws Exception {
                                return shareHandler.shareWebPage(shareWebPage2Circle, title, description, thumbData, webpageUrl);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.<Boolean>bindToLifecycle())
                        .subscribe(new ShareObserver());

                return true;
            case shareMusic:
                JSONObject musicParams = args.optJSONObject(0);
                int shareMusicScene = args.optInt(1);
                final boolean shareMusic2Circle = shareMusicScene == 1;

                if (musicParams == null) {
                    callback.paramsError("params不能为空");
                    return true;
                }

                final String shareMusicTitle = musicParams.optString("title");
                final String shareMusicDesc = musicParams.optString("description");
                final String shareMusicUrl = musicParams.optString("musicUrl");
                final String thumb = musicParams.optString("thumbData");
                final String musicDataUrl = musicParams.optString("musicDataUrl");

                // thumbData and musicDataUrl are optional and pass through as empty strings when
                // absent.
                if (StrUtils.isEmpty(shareMusicTitle) || StrUtils.isEmpty(shareMusicDesc) || StrUtils.isEmpty(shareMusicUrl)){
                    callback.paramsError("title、description、musicUrl不能为空");
                    return true;
                }

                Observable.just(1)
                        .map(new Function<Integer, Boolean>() {
                            @Override
                            public Boolean apply(Integer integer) throws Exception {
                                return shareHandler.shareMusic(shareMusic2Circle, shareMusicTitle, shareMusicDesc,
                                        thumb, shareMusicUrl, musicDataUrl);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.<Boolean>bindToLifecycle())
                        .subscribe(new ShareObserver());

                return true;
            case shareMiniProgram:
                // Unlike the other shares, this action reads no scene argument.
                JSONObject miniParams = args.optJSONObject(0);

                if (miniParams == null) {
                    callback.paramsError("params不能为空");
                    return true;
                }

                final String userId = miniParams.optString("userName");
                final String miniWebpageUrl = miniParams.optString("webpageUrl");
                final String miniThumbData = miniParams.optString("thumbData");
                final String miniTitle = miniParams.optString("title");
                final String miniPath = miniParams.optString("path");
                final String desc = miniParams.optString("description");
                final int type = miniParams.optInt("miniProgramType", 0);

                // title, path and description may be empty, and type defaults to 0.
                if (StrUtils.isEmpty(userId) || StrUtils.isEmpty(miniWebpageUrl) || StrUtils.isEmpty(miniThumbData)){
                    callback.paramsError("userName、webpageUrl、thumbData不能为空");
                    return true;
                }

                Observable.just(1)
                        .map(new Function<Integer, Boolean>() {
                            @Override
                            public Boolean apply(Integer integer) throws Exception {

                                return shareHandler.shareMiniProgram(miniTitle, desc, miniThumbData, userId, miniWebpageUrl, miniPath, type);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.<Boolean>bindToLifecycle())
                        .subscribe(new ShareObserver());

                return true;
            default:
                return true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeixinEvent(WeixinEvent event) {
        // Events that arrive before any action has stored a callback are dropped.
        if (callback == null) return;
        // The type decides how resp is cast: types 1, 3 and 4 treat code 0 as success, while type
        // 2 always succeeds with a String. Type 1 success needs a JSONObject, and every error
        // branch expects a String message.
        switch (event.getType()) {
            case 1:
                if (event.getCode() == 0) {
                    callback.success((JSONObject) event.getResp());
                } else {
                    callback.error(event.getCode(), (String) event.getResp());
                }
                break;
            case 2:
                callback.success((String) event.getResp());
                break;
            case 3:
                if (event.getCode() == 0) {
                    // A null resp on success yields a result with no payload.
                    if (event.getResp() == null)
                        callback.success();
                    else
                        callback.success((String) event.getResp());
                } else {
                    callback.error(event.getCode(), (String) event.getResp());
                }
                break;
            case 4:
                if (event.getCode() == 0) {
                    callback.success((String) event.getResp());
                } else {
                    callback.error(event.getCode(), (String) event.getResp());
                }
                break;
        }
    }

    /**
     * Turns a share outcome into a callback error: false means ShareHandler refused the input, and
     * a true result sends nothing from here.
     */
    private class ShareObserver extends BaseCordovaPlugin.LoadObserver<Boolean>{

        @Override
        public void onNext(Boolean aBoolean) {
            if (!aBoolean){
                callback.defError("请检查参数");
            }
        }

        @Override
        public void onError(String errorMessage) {
            callback.defError(errorMessage);
        }
    }

    /**
     * Builds the SDK payment request from an order produced by either pay or payWithOrder.
     */
    private class PayObserver extends BaseCordovaPlugin.LoadObserver<JSONObject>{

        @Override
        public void onNext(JSONObject orderObject) {

            PayReq request = new PayReq();
            request.appId = appId;
            // The order keys are mch_id, prepay_id, nonce_str, timestamp and app_sign;
            // packageValue falls back to Sign=WXPay, and other missing keys become empty strings.
            request.partnerId = orderObject.optString("mch_id");
            request.prepayId = orderObject.optString("prepay_id");
            request.packageValue = orderObject.optString("packageValue", "Sign=WXPay");
            request.nonceStr = orderObject.optString("nonce_str");
            request.timeStamp = orderObject.optString("timestamp");
            request.sign = orderObject.optString("app_sign");

            // No callback result is sent after the request; only errors raised while obtaining the
            // order reach the callback, through onError.
            wxapi.sendReq(request);
        }

        @Override
        public void onError(String errorMessage) {
            callback.defError(errorMessage);
        }
    }
}
