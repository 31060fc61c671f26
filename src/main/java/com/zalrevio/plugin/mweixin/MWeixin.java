/*
 * Connects web-layer calls to the Weixin open SDK for login, payment, sharing, launching a mini
 * program and checking that the app is installed. initialize reads the app id from the
 * "weixin_appid" string resource, registers an IWXAPI with it, and registers MyReceiver for two
 * local broadcast actions. onExecute stores the caller's context and, for most actions, builds an
 * SDK request on the Cordova thread pool and sends it through mIWXAPI. The outcome arrives later
 * as an ACTION_WEIXIN_SUCCESS or ACTION_WEIXIN_FAIL broadcast, and MyReceiver turns it into a
 * success or error on the stored context. Errors thrown while building a request are reported at
 * once on the context of that call.
 */
package com.zalrevio.plugin.mweixin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;
import java.security.InvalidParameterException;

import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWeixin extends MCordovaPlugin {

    private static final String TAG = "MWeixin";
    private static final String ACTION_LOGIN = "login";
    private static final String ACTION_PAY = "pay";
    private static final String ACTION_SHARETEXT = "shareText";
    //微信支持分享图片缩略图占比配置
    private static final int LIMIT_SIZE = 32;
    //分享指定文件缩略图大小
    private static final int THUMB_SIZE = 150;
    private static final String ACTION_SHAREIMAGE = "shareImage";
    private static final String ACTION_SHAREWEBPAGE = "shareWebPage";
    private static final String ACTION_SHAREMUSIC = "shareMusic";
    private static final String ACTION_SHAREMINIPROGRAM = "shareMiniProgram";
    private static final String ACTION_LAUNCHMINIPROGRAM = "launchMiniProgram";
    private static final String ACTION_ISINSTALLED = "isInstalled";
    /**
     * Public so that the code which broadcasts SDK results can use the same action strings that
     * MyReceiver filters on.
     */
    public static final String ACTION_WEIXIN_SUCCESS = "weixin.success.action";
    public static final String ACTION_WEIXIN_FAIL = "weixin.fail.action";
    /**
     * Static, overwritten by every getAppid call, and read by pay as the PayReq appId.
     */
    private static String mAppid;
    /**
     * 支持朋友圈分享的最低版本
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    private IWXAPI mIWXAPI;
    /**
     * A single slot for all pending calls. A result broadcast that arrives after a newer call has
     * started goes to the newer call's context.
     */
    private CallbackContext mCallbackContext;
    private BroadcastReceiver receiver;
    /**
     * Reset to false at the start of every onExecute. No code in this class sets it to true.
     */
    public static boolean isToast = false;
    /**
     * Points to the most recently initialized instance, so code outside the plugin can reach it.
     */
    public static MWeixin mWeixin;
    /**
     * Raw response text from the last successful order request. MyReceiver returns it when a type
     * 5 success broadcast arrives.
     */
    private String body;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        L.d(TAG,"微信平台初始化");
        mWeixin = this;
        Activity activity = cordova.getActivity();
        // Must come before createWXAPI and registerApp, because both use the id.
        mAppid = getAppid(activity);
        mIWXAPI = WXAPIFactory.createWXAPI(activity, mAppid, true);
        mIWXAPI.registerApp(mAppid);
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_WEIXIN_SUCCESS);
        filter.addAction(ACTION_WEIXIN_FAIL);
        // Because this is a LocalBroadcastManager, only broadcasts sent inside this process reach
        // the receiver. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }


    public static String getAppid(Activity activity) {
        // Looks up the resource id by name through ResourceUtils, then sets the static mAppid as a
        // side effect of returning it.
        mAppid = activity.getResources().getString(ResourceUtils.string(activity, "weixin_appid"));
        return mAppid;
    }

    @Override
    public boolean onExecute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException, MArgumentException {
        boolean ret = true;
        // Every call but the installed check awaits a broadcast result, and replaces the stored
        // context that the result goes to.
        if (!action.equals(ACTION_ISINSTALLED)) {
            mCallbackContext = callbackContext;
        }
        isToast = false;
        if (action.equals(ACTION_ISINSTALLED)) {
            // Answers at once with 1 or 0 as a success payload. Not installed is never reported as
            // an error.
            if (isInstalled()) {
                success(callbackContext, 1);
            } else {
                success(callbackContext, 0);
            }
        } else if (action.equals(ACTION_PAY)) {
            // Payment does a blocking HTTP post, so it runs off the calling thread. Any exception,
            // including a missing argument, becomes an error on this call's context.
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        pay(args, callbackContext);
                    } catch (Exception e) {
                        L.d(TAG, "下单失败" + e.getMessage());
                        error(callbackContext, getErrJson("下单失败," + e.getMessage()));
                    }
                }
            });
        } else if (action.equals(ACTION_SHARETEXT)) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareText(args);
                    } catch (Exception e) {
                        error(callbackContext, getErrJson("分享文本失败" + e.getMessage()));
                    }
                }
            });
        } else if (action.equals(ACTION_SHAREIMAGE)) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareImg(args);
                    } catch (Exception e) {
                        error(callbackContext, getErrJson("分享图片失败" + e.getMessage()));
                    }
                }
            });
        } else if (action.equals(ACTION_SHAREWEBPAGE)) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareWeb(args);
                    } catch (Exception e) {
                        error(callbackContext, getErrJson("分享网页失败" + e.getMessage()));
                    }
                }
            });
        } else if (action.equals(ACTION_SHAREMUSIC)) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareMusic(args);
                    } catch (Exception e) {
                        error(callbackContext, getErrJson("分享音乐失败" + e.getMessage()));
                    }
                }
            });
        } else if (action.equals(ACTION_LOGIN)) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        login(args);
                    } catch (Exception e) {
                        error(callbackContext, getErrJson("授权登录失败" + e.getMessage()));
                    }
                }
            });
        } else if (action.equals(ACTION_SHAREMINIPROGRAM)) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareMiniProgram(args);
                    } catch (Exception e) {
                        error(callbackContext, getErrJson("分享小程序失败" + e.getMessage()));
                    }
                }
            });
        } else if (action.equals(ACTION_LAUNCHMINIPROGRAM)) {
            // Unlike the other SDK actions, this runs on the calling thread.
            try {
                launchMiniProgram(args);
            } catch (Exception e) {
                error(callbackContext, getErrJson("启动小程序失败" + e.getMessage()));
            }
        } else {
            // Any unknown action returns false and leaves the stored context replaced.
            ret = false;
        }
        return ret;
    }


    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_WEIXIN_SUCCESS)) {
                // A missing "type" extra reads as -1 and falls through to the plain success
                // branch.
                int type = intent.getIntExtra("type", -1);
                if (type == 1) { //授权回调成功状态
                    try {
                        // The "msg" extra must be a JSON object string. If parsing fails, only a
                        // stack trace is printed and this branch sends nothing.
                        success(mCallbackContext, new JSONObject(intent.getStringExtra("msg")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type == 5) { // 支付回调成功状态
                    success(mCallbackContext, body);
                } else {
                    success(mCallbackContext);
                }
                success(mCallbackContext);
            } else if (intent.getAction().equals(ACTION_WEIXIN_FAIL)) {
                // A missing "code" extra is reported as -1, together with whatever "msg" text came
                // with the broadcast.
                error(mCallbackContext, getErrJson(intent.getIntExtra("code", -1), intent.getStringExtra("msg")));
            }
        }
    }

    private void pay(JSONArray args, final CallbackContext callbackContext) throws Exception {
        // The first argument is the order URL. The second is the request body, posted as-is with
        // an application/json content type.
        String url = args.getString(0);
        Response response = OkHttpUtil.postString(url, "application/json", args.getString(1));
        if (response.isSuccessful()) {
            // Stored before parsing so that the payment result broadcast can hand the server's
            // full answer back to the caller.
            body = response.body().string();
            JSONObject resultJson = new JSONObject(body);
            // optString gives an empty string when "errcode" is absent, so a reply without it goes
            // to the errmsg error branch.
            String errcode = resultJson.optString("errcode");
            if (errcode.equals("0")) {
                // Null if "data" is absent. The next line then throws, and the catch in the pool
                // task reports the error.
                JSONObject data = resultJson.optJSONObject("data");
                L.d(TAG, data.toString());
                boolean success = data.optBoolean("success");
                if (success) {
                    String mch_id = data.optString("mch_id");
                    String nonce_str = data.optString("nonce_str");
                    String prepay_id = data.optString("prepay_id");
                    String app_sign = data.optString("app_sign");
                    String timestamp = data.optString("timestamp");
                    PayReq request = new PayReq();
                    request.appId = mAppid;
                    request.partnerId = mch_id;
                    request.prepayId = prepay_id;
                    request.packageValue = "Sign=WXPay";
                    request.nonceStr = nonce_str;
                    request.timeStamp = timestamp;
                    request.sign = app_sign;
                    // sendReq only hands the order to the app. Whether the payment succeeded is
                    // known only from a later broadcast, and type 5 means success.
                    mIWXAPI.sendReq(request);
                } else {
                    error(callbackContext, getErrJson("下单失败," + data.optString("err_code_des")));
                }
            } else {
                error(callbackContext, getErrJson("下单失败," + resultJson.optString("errmsg")));
            }
        } else {
            // Closed explicitly only here. On the success path, body().string() reads the body and
            // closes it.
            response.close();
            error(callbackContext, getErrJson("下单失败"));
        }

    }

    /**
     * 授权登录
     *
     * @param args
     * @throws Exception
     */
    private void login(JSONArray args) throws Exception {
        // optJSONObject returns null when the argument is absent, so the next getString throws and
        // the pool task reports the error.
        JSONObject jsonObject = args.optJSONObject(0);
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = jsonObject.getString("scope");
        req.state = jsonObject.getString("state");
        mIWXAPI.sendReq(req);
    }

    /**
     * 分享文字
     *
     * @param args
     * @throws Exception
     */
    private void shareText(JSONArray args) throws Exception {
        JSONObject jsonObject = args.optJSONObject(0);
        // getString throws if "text" is absent, and the isEmpty check rejects an empty string.
        String textStr = jsonObject.getString("text");
        if (TextUtils.isEmpty(textStr)) {
            throw new InvalidParameterException("文本不能为空");
        }
        WXTextObject textObj = new WXTextObject();
        textObj.text = jsonObject.getString("text");
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = textObj.text;
        // Scene comes from the second argument: 1 shares to the timeline, and any other value or a
        // missing one (optInt gives 0) shares to a chat.
        shareToWeixin(args.optInt(1), msg, "text");
    }

    /**
     * 分享图片
     *
     * @param args
     * @throws Exception
     */
    private void shareImg(JSONArray args) throws Exception {
        JSONObject jsonObject = args.optJSONObject(0);
        String url = jsonObject.getString("url");
        if (TextUtils.isEmpty(url)) {
            throw new InvalidParameterException("图片地址不能为空");
        }
        Bitmap bmp;
        // Remote images are downloaded on the worker thread. Anything else is treated as a local
        // path and resolved through FileUtils.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try (InputStream inputStream = new URL(url).openStream()) {
                bmp = BitmapFactory.decodeStream(inputStream);
            }
        } else {
            url = FileUtils.getAbsolutePath(url);
            bmp = BitmapFactory.decodeFile(url);
        }
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        shareToWeixin(args.optInt(1), msg, "img");
    }

    /**
     * 分享网页
     *
     * @throws Exception
     */
    public void shareWeb(JSONArray args) throws Exception {
        JSONObject jsonObject = args.optJSONObject(0);
        WXWebpageObject webpage = new WXWebpageObject();
        String url = jsonObject.getString("webpageUrl");
        String title = jsonObject.optString("title");
        if (TextUtils.isEmpty(url)) {
            throw new InvalidParameterException("网页链接地址不合法");
        }
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = jsonObject.optString("description");
        // The thumbnail is optional here. When the image can't be decoded, getThumbBitmapByte
        // returns null and thumbData stays null.
        msg.thumbData = getThumbBitmapByte(jsonObject.optString("thumbData"));
        shareToWeixin(args.optInt(1), msg, "webpage");
    }


    /**
     * 分享音乐
     *
     * @param args
     * @throws Exception
     */
    private void shareMusic(JSONArray args) throws Exception {
        JSONObject jsonObject = args.optJSONObject(0);
        WXMusicObject music = new WXMusicObject();
        // Both music URLs are required, because getString throws when either key is absent.
        music.musicUrl = jsonObject.getString("musicUrl");
        music.musicDataUrl = jsonObject.getString("musicDataUrl");
        WXMediaMessage msg = new WXMediaMessage(music);
        msg.title = jsonObject.optString("title");
        msg.description = jsonObject.optString("description");
        msg.thumbData = getThumbBitmapByte(jsonObject.optString("thumbData"));
        shareToWeixin(args.optInt(1), msg, "music");
    }

    /**
     * 分享小程序
     *
     * @param args
     * @throws Exception
     */
    private void shareMiniProgram(JSONArray args) throws Exception {
        JSONObject jsonObject = args.getJSONObject(0);
        String userName = jsonObject.getString("userName");
        String webpageUrl = jsonObject.getString("webpageUrl");
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(webpageUrl)) {
            throw new InvalidParameterException("分享小程序id不能为空 或小程序网页地址不能为空");
        }
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.userName = userName;
        miniProgramObj.path = jsonObject.optString("path");
        miniProgramObj.webpageUrl = webpageUrl;
        // Defaults to 0 when the caller gives no "miniProgramType".
        miniProgramObj.miniprogramType = jsonObject.optInt("miniProgramType", 0);
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = jsonObject.optString("title");
        msg.description = jsonObject.optString("description");
        // Unlike web and music shares, the thumbnail is required here, because getString throws
        // when the key is absent. It uses a 128 limit, and an image that fails to decode is
        // rejected below.
        byte[] thumbData = getThumbBitmapByte(jsonObject.getString("thumbData"), 128);
        if (thumbData == null) {
            throw new InvalidParameterException("分享小程序封面图片不能为空");
        }
        msg.thumbData = thumbData;
        // Always sent to a chat (scene 0), whatever the second argument holds. "webpage" only sets
        // the transaction prefix.
        shareToWeixin(0, msg, "webpage");
    }

    /**
     * 启动小程序
     *
     * @param args
     * @throws Exception
     */
    private void launchMiniProgram(JSONArray args) throws Exception {
        JSONObject jsonObject = args.getJSONObject(0);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        // getString makes "userName" required, while "path" may be absent and then defaults to an
        // empty string.
        req.userName = jsonObject.getString("userName");//小程序的原始id
        req.path = jsonObject.optString("path");  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = jsonObject.optInt("miniProgramType", 0);
        mIWXAPI.sendReq(req);
    }


    /**
     * 指定分享方式
     *
     * @param scene          1分享到朋友圈  0分享到好友
     * @param wxMediaMessage 分享的消息
     * @param type           事务类型前缀
     * @throws Exception
     */

    private void shareToWeixin(int scene, WXMediaMessage wxMediaMessage, String type) throws Exception {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the type prefix followed by the current time in milliseconds, so
        // two shares of one type in the same millisecond get the same id.
        req.transaction = buildTransaction(type);
        req.message = wxMediaMessage;
        // Only scene 1 maps to the timeline. Every other int maps to the chat scene.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // Checked after the scene is chosen, so a chat share never needs the version check. The
        // exception reaches the caller's pool task, which reports the error.
        if (req.scene == SendMessageToWX.Req.WXSceneTimeline && !isSupportTimeLine()) {
            throw new UnsupportedOperationException("不支持朋友圈分享");
        }
        mIWXAPI.sendReq(req);
    }


    /**
     * 获取缩略图byte[]
     *
     * @param uri 缩略图地址
     * @param max 最大允许 图片压缩比例值
     * @throws Exception
     */
    private byte[] getThumbBitmapByte(String uri, int max) throws Exception {
        Bitmap bmp = null;
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            try (InputStream inputStream = new URL(uri).openStream()) {
                bmp = BitmapFactory.decodeStream(inputStream);
            }
        } else {
            bmp = BitmapFactory.decodeFile(FileUtils.getAbsolutePath(uri));
        }
        // A failed download or decode yields null here, which callers treat as no thumbnail.
        if (bmp == null) return null;
        // Scales to a fixed 150x150 square, ignoring the source's aspect ratio.
        Bitmap bitmap = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        // createScaledBitmap can return the source itself when no scaling is needed. Recycling it
        // in that case would also recycle the bitmap returned below.
        if (bitmap != bmp) {
            MBitmapUtils.recycle(bmp);
        }
        // The max value is passed unchanged to MBitmapUtils, which produces the final bytes.
        return MBitmapUtils.getBitmapTargetSize(bitmap, max);
    }

    private byte[] getThumbBitmapByte(String uri) throws Exception {
        return getThumbBitmapByte(uri, LIMIT_SIZE);
    }


    private String buildTransaction(final String type) {
        // For example, type "img" at time 1234 gives "img1234". A null type gives just "1234".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public boolean isInstalled() {
        return mIWXAPI.isWXAppInstalled();
    }

    private boolean isSupportTimeLine() {
        // Compares the API level reported by the installed app with the minimum for timeline
        // sharing. A lower value makes shareToWeixin reject timeline shares.
        return mIWXAPI.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
    }

    public IWXAPI getIWXAPI() {
        return mIWXAPI;
    }

}
