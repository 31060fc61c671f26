/*
 * Cordova plugin that handles two web-layer actions: checking for an app upgrade and returning
 * metadata. An upgrade check runs on the Cordova thread pool. It queries the version endpoint with
 * the caller's params plus device details, then either offers an upgrade dialog or downloads a new
 * web bundle and refreshes metadata through MPaaSHelper. getMeta answers from metadata cached on
 * disk, then from the bundled default_meta.json if its params match, and otherwise downloads it,
 * optionally racing a timer. Network failures in both files feed one static counter that can raise
 * a toast, and progress is reported as CoreEvent 1300 tags.
 */
package com.zalrevio.mpaas;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.internal.LinkedTreeMap;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.SystemHelper;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

import okio.BufferedSource;
import okio.Okio;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class MPaaS extends BaseCordovaPlugin {
    /**
     * Timer subscription of the latest getMeta call that set a timeout; it is cleared when that
     * timer fires or when a download answer disposes it.
     */
    Disposable disposable;
    /**
     * Process-wide count of network failures; it is only incremented, by addFailTime.
     */
    public static int failTime = 0;
    /**
     * Failure codes that downLoadMeta gives when the request cannot reach the server (-1099) or
     * the reply has no tenant (-1098); callers skip their generic error event for these two.
     */
    public static int CODE_META_REQUEST_ERROR = -1099;
    public static int CODE_META_TENANT_ERROR = -1098;
    /**
     * Keeps upgrade checks to one at a time; it is set before the worker is submitted and cleared
     * in the worker's finally block.
     */
    private static boolean onCheckAppUpgrade = false;


    /**
     * Bound to the main looper so the toast is shown on the UI thread, although failures are
     * counted on pool threads.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static long lastShowTime;

    /**
     * Synchronized on the class because both files call it from worker threads. Example: failures
     * 1 and 2 only log; failure 3 shows the toast if more than 3500 ms have passed since the last
     * toast; failure 6 may show it again.
     */
    public synchronized static void addFailTime() {
        failTime++;

        if (failTime % 3 == 0 && System.currentTimeMillis() - lastShowTime > 3500) {
            lastShowTime = System.currentTimeMillis();
            mHandler.post(
                    () -> Toast.makeText(APPContext.get(), "您的网络状况似乎不太好", Toast.LENGTH_LONG).show()
            );
        }
        Timber.d("failTime is %s", failTime);
    }


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }


    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callbackWrapper) throws JSONException {
        // Any other action name falls through to return false, which reports it as not handled.
        if (action.equals("checkAppUpgrade")) {
            checkAppUpgrade(args, callbackWrapper);
            return true;
        } else if (action.equals("getMeta")) {
            getMeta(args, callbackWrapper);
            return true;
        }
        return false;
    }

    /**
     * @param args                   0 升级接口参数
     */
    private synchronized void checkAppUpgrade(JSONArray args, CallbackWrapper callbackWrapper) throws JSONException {
        // Parsed before the busy check, so a bad first argument throws even while another check is
        // running.
        String data = args.getString(0);
        UpdateConfig updateInfo = GsonInit.fromJson(data, UpdateConfig.class);

        if (onCheckAppUpgrade) {
            callbackWrapper.error("checkAppUpgrade task on running");
            return;
        }
        // Set on the caller's thread and cleared only by the worker, so a second call before the
        // worker ends gets an error reply instead of a second request.
        onCheckAppUpgrade = true;
        cordova.getThreadPool().submit(() -> {
            try {
                // The caller's params are sent first, with is_tenant defaulting to "1" when
                // absent; platform, the lower-cased manufacturer as channel, app_version and
                // client are appended after them.
                LinkedTreeMap<String, String> params = updateInfo.getVersion().getParams();
                GetRequest getRequest = OkGo.get(updateInfo.getVersion().getUrl());
                if(!params.containsKey("is_tenant")){
                    params.put("is_tenant", "1");
                }
                for (Map.Entry<String, String> stringStringEntry : params.entrySet()) {
                    getRequest.params(stringStringEntry.getKey(), stringStringEntry.getValue());
                }
                getRequest
                        .params("platform", "Android")
                        .params("channel", Build.MANUFACTURER.toLowerCase())
                        .params("app_version", SystemHelper.getVersionName(activity))
                        .params("client","app")
                ;
                Response response;
                // Only a failure to get any response counts toward addFailTime and posts the
                // not-reached event; an error status is handled further down.
                try {
                    response = getRequest.execute();
                } catch (Exception e) {
                    Timber.e(e);
                    callbackWrapper.error(e.toString());
                    CoreEvent.post(1300,"get_app_upgrade_info_fail_request_no_reach_server");
                    addFailTime();
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    String body = response.body().string();
                    VersionEntity versionEntity = GsonInit.fromJson(body, VersionEntity.class);
                    Timber.d("%s", versionEntity);
                    // A nonzero code in the body is a refusal; the reply joins code and message
                    // with no separator, so 500 and "busy" give "500busy".
                    if(versionEntity.getCode()!=0){
                        callbackWrapper.error(versionEntity.getCode()+versionEntity.getMsg());
                        CoreEvent.post(1300,"get_app_upgrade_info_fail");
                    }else {
                        CoreEvent.post(1300,"get_app_upgrade_info_success");
                        VersionEntity.DataBean data1 = versionEntity.getData();
                        // A non-null dialog means an upgrade is offered: its URL and channel are
                        // saved to default preferences, the dialog is shown on the UI thread, and
                        // the bundle and metadata steps are skipped.
                        VersionInfoDialog versionInfoDialog= MPaaSHelper.checkVersionUpdate(activity, data1.getApp_url(), data1.getChannel());
                        if(versionInfoDialog!=null){//升级tips

                            PreferenceManager.getDefaultSharedPreferences(activity)
                                    .edit().putString("MPaaS_UPDATE_URL",data1.getApp_url()).apply();
                            PreferenceManager.getDefaultSharedPreferences(activity)
                                    .edit().putString("MPaaS_UPDATE_CHANNEL",data1.getChannel()).apply();
                            runOnUiThread(versionInfoDialog::show);
                            callbackWrapper.success();
                            return;
                        }
                        // The bundle version is added to the meta params before checkMetaUpdate,
                        // which changes the params and therefore the cache path that getPath
                        // derives from them.
                        boolean downLoadSuccess = MPaaSHelper.downLoadWWW(data1.getWebapp_zip_url(),activity);
                        updateInfo.getMeta().getParams().put("app_assets_version",data1.getWebapp_version());
                        MPaaSHelper.checkMetaUpdate(activity, updateInfo.getMeta(),data1.getMetadata_version(),downLoadSuccess);
                        callbackWrapper.success();
                    }
                }else {
                    // Closes the unsuccessful response before reporting its HTTP status code.
                    response.close();
                    callbackWrapper.error(response.code()+"接口请求错误,错误码");
                    CoreEvent.post(1300,"get_app_upgrade_info_fail");
                }
            }catch (Throwable e){
                Timber.e(e);
                callbackWrapper.error(e.toString());
                CoreEvent.post(1300,"get_app_upgrade_info_fail");
            }finally {
                onCheckAppUpgrade = false;
            }

        });

    }



    private synchronized void getMeta(JSONArray args, CallbackWrapper callbackWrapper) throws JSONException {

        String data = args.getString(0);
        MetaConfig metaBean = GsonInit.fromJson(data, MetaConfig.class);

        LinkedTreeMap<String, String> params = metaBean.getParams();
        // The cache directory is keyed by an MD5 of the param values sorted by key, so the same
        // params map to the same directory on every call.
        String path = MPaaSHelper.getPath(activity, params);
        Timber.d(path + ":" + args);
        String s = MPaaSHelper.readMeta(path);
        // A non-empty cached file is answered straight away with no network call; readMeta gives
        // null when nothing is cached.
        if (!TextUtils.isEmpty(s)) {
            callbackWrapper.success(s);

            CoreEvent.post(1300,"found_local_meta");
            return;
        } else {
            InputStream is=null;
            try {
                is = activity.getAssets().open("default_meta.json");
                BufferedSource buffer = Okio.buffer(Okio.source(is));
                byte[] bytes = buffer.readByteArray();
                data = new String(bytes);
                MetaEntity metaEntity = GsonInit.fromJson(data, MetaEntity.class);
                LinkedTreeMap<String, String> params1 = metaEntity.getParams();

                // Only the caller's keys are compared, so the default's extra keys are ignored,
                // and a key missing from both counts as equal because both lookups give null.
                // Example: caller {a:1} matches default {a:1,b:2}.
                boolean same = true;
                for (String key : params.keySet()) {
                    if (!TextUtils.equals(params1.get(key), params.get(key))) {
                        same = false;
                        break;
                    }
                }
                if (same) {
                    data = GsonInit.toJson(metaEntity.getData());
                    // Writing the default into the cache lets the next call find it through
                    // readMeta.
                    MPaaSHelper.saveMeta(path, metaEntity);
                    callbackWrapper.success(data);

                    CoreEvent.post(1300,"found_local_meta");
                    Timber.d("read default_meta.json success");
                    return;
                }
            } catch (Exception e) {
                Timber.e(e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        CoreEvent.post(1300,"not_found_local_meta");
        // Each call answers once: with the download's result, or with the timeout when one is set
        // and comes first.
        AtomicBoolean answered = new AtomicBoolean();
        // The download blocks, so it runs on the thread pool; getMeta returns after scheduling it
        // and, if a timeout is given, the timer.
        cordova.getThreadPool().submit(() -> {
            MPaaSHelper.downLoadMeta(activity, metaBean, new MPaaSCallback() {
                @Override
                public void success(String dat) {
                    if (answered.compareAndSet(false, true)) {
                        // Disposing the pending timer here keeps it from firing after this answer.
                        if (disposable != null) disposable.dispose();
                        disposable = null;
                        callbackWrapper.success(dat);
                    }
                    // Posted even when the timer has already answered, since the download still
                    // finished.
                    CoreEvent.post(1300,"get_remote_meta_success");
                }

                @Override
                public void fail(int code, String msg) {
                    if (answered.compareAndSet(false, true)) {
                        if (disposable != null) disposable.dispose();
                        disposable = null;
                        callbackWrapper.error(code + msg);
                    }

                    // For these two codes downLoadMeta already posted its own event, so the
                    // generic error event is skipped.
                    if(CODE_META_REQUEST_ERROR != code && CODE_META_TENANT_ERROR != code){
                        CoreEvent.post(1300,"get_remote_meta_error");
                    }

                }
            });
        });

        int timeout = metaBean.getTimeout();
        // A timeout of zero or less means the download is waited for with no limit.
        if (timeout <= 0) {
            return;
        }
        // The timer runs on RxJava's default computation scheduler. After timeout milliseconds it
        // gives an error reply only if the download has not answered. It does not cancel the
        // download, which still caches its result.
        disposable = Observable.timer(timeout, TimeUnit.MILLISECONDS)
                .subscribe(aLong -> {
                    disposable = null;
                    if (answered.compareAndSet(false, true)) {
                        callbackWrapper.error("请求超时");
                        CoreEvent.post(1300,"get_remote_meta_time_out");
                    }
                });
    }
}
