/*
 * Static helpers for the plugin's file and network work. Metadata is cached as
 * filesDir/metaData/<MD5 of sorted param values>/<publish_time>, one file per directory because
 * saveMeta clears the directory first; readMeta and getMetaPushTime pick the file with the largest
 * numeric name. downLoadWWW fetches a zipped web bundle, checks it against the ETag, unpacks it
 * over a copy of the current www and stages the result as hotupdate. preCordovaLoad swaps that
 * into www at the next start. The upgrade dialog and the browser and store launchers are also
 * built here.
 */
package com.zalrevio.mpaas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.util.MD5Utils;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.HotUpdatePlugin;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import timber.log.Timber;

public class MPaaSHelper {
    /**
     * Lower-case hex digits indexed by nibble value, used by byteToHex.
     */
    private static final String[] hexDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};


    /**
     * Set once a version dialog is created and never cleared in this class, so checkVersionUpdate
     * builds at most one dialog per process.
     */
    private static boolean isVersionInfoDialogShow = false;

    /**
     * Deletes the whole directory before writing, so older metadata for these params is dropped.
     * The file name is the data's publish_time, which readMeta later parses as a long.
     */
    public static void saveMeta(String path, MetaEntity metaEntity) throws Exception {
        File metaFile = new File(path);
        IOUtils.delFileOrFolder(metaFile);
        metaFile.mkdirs();
        File parentFile = new File(metaFile, (String) metaEntity.getData().get("publish_time"));
        IOUtils.createFile(parentFile);
        BufferedSink bufferedSink = Okio.buffer(Okio.sink(parentFile));
        bufferedSink.write(GsonInit.toJson(metaEntity.getData()).getBytes());
        bufferedSink.close();
    }


    /**
     * Only the values are joined, in key order; the keys themselves do not take part. Example:
     * {b:2, a:1} sorts to a, b and hashes "12".
     */
    public static String getPath(Activity activity, LinkedTreeMap<String, String> params) {
        Map<String, String> stringMap = sortParams(params);
        StringBuffer stringBuffer = new StringBuffer();
        Set<Map.Entry<String, String>> entries = stringMap.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            stringBuffer.append(entry.getValue());
        }
        return activity.getFilesDir().getAbsolutePath()
                + "/metaData/"
                + getMD5String(stringBuffer.toString().getBytes());
    }

    public static Map<String, String> sortParams(final Map<String, String> params) {
        // A TreeMap with natural String order, so the join in getPath does not depend on insertion
        // order.
        Map<String, String> sortMap = new TreeMap<>((obj1, obj2) -> obj1.compareTo(obj2));
        sortMap.putAll(params);
        return sortMap;
    }

    /**
     * Returns the digest as 32 lower-case hex characters, or an empty string when MD5 is
     * unavailable.
     */
    public static String getMD5String(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(bytes);

            return bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }


    public static String byteToHex(byte b) {
        // Shifts the signed byte into 0..255 before splitting it into high and low nibbles.
        // Example: (byte) -1 becomes 255, then 15 and 15, giving "ff".
        int n = b;
        if (n < 0)
            n += 256;
        int d1 = n / 16;
        int d2 = n % 16;
        return hexDigits[d1] + hexDigits[d2];
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sBuilder.append(byteToHex(bytes[i]));
        }
        return sBuilder.toString();

    }

    /**
     * Returns the text of the file with the largest numeric name, or null when the directory is
     * missing or no name is above zero. Every name is parsed as a long, as saveMeta's publish_time
     * names are.
     */
    static String readMeta(String url) {

        File metaData = new File(url);
        if (!metaData.exists()) {
            return null;
        }
        File[] files = metaData.listFiles();
        long max = 0;
        File maxFile = null;
        for (File file : files) {
            String name = file.getName();
            long time = Long.parseLong(name);
            if (time > max) {
                max = time;
                maxFile = file;
            }
        }
        if (maxFile == null) {
            return null;
        } else {
            String s = null;
            BufferedSource bufferedSource = null;
            try {
                bufferedSource = Okio.buffer(Okio.source(maxFile));
                byte[] bytes = bufferedSource.readByteArray();
                s = new String(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(bufferedSource);
            }

            return s;
        }
    }

    /**
     * Same scan as readMeta, but it returns the largest name as text, or null when none is above
     * zero; checkMetaUpdate compares this with the server's publish time.
     */
    static String getMetaPushTime(String url) {
        File metaData = new File(url);
        if (!metaData.exists()) {
            return null;
        }
        File[] files = metaData.listFiles();
        long max = 0;
        for (File file : files) {
            String name = file.getName();
            long time = Long.parseLong(name);
            if (time > max) {
                max = time;
            }
        }
        return  max>0?""+max:null;
    }

    static void checkMetaUpdate(Activity activity,
                                MetaConfig metaBean,
                                LinkedTreeMap<String, String> data, boolean downLoadWWWsuccess) {
        // A freshly downloaded bundle forces a metadata download. Otherwise the server's publish
        // time for role_id, or for "default" when role_id is empty, is trimmed and compared with
        // the cached name. Example: server {default: "1700 "} and cached 1700 skip the download.
        boolean needUpdate = true;
        if (!downLoadWWWsuccess) {
            LinkedTreeMap<String, String> params = metaBean.getParams();
            String path = MPaaSHelper.getPath(activity, params);
            String role_id = params.get("role_id");
            role_id = TextUtils.isEmpty(role_id) ? "default" : role_id;
            String newPushTime = data.get(role_id);
            newPushTime = newPushTime == null?newPushTime:newPushTime.trim();
            String preMetaTime = MPaaSHelper.getMetaPushTime(path);
            needUpdate = !TextUtils.equals(newPushTime, preMetaTime);
        }

        if (needUpdate) {
            MPaaSHelper.downLoadMeta(activity, metaBean, new MPaaSCallback() {
                @Override
                public void success(String data) {
                    CoreEvent.post(1300,"get_remote_meta_success_in_upgrade_check");
                }

                @Override
                public void fail(int code, String errorMessage) {
                    if(MPaaS.CODE_META_REQUEST_ERROR != code && MPaaS.CODE_META_TENANT_ERROR != code){
                        CoreEvent.post(1300,"get_remote_meta_fail_in_upgrade_check");
                    }
                }
            });
        } else {
            Timber.d("no_need_get_remote_meta_in_upgrade_check");
            CoreEvent.post(1300,"no_need_get_remote_meta_in_upgrade_check");
        }
    }


    /**
     * Synchronized on the class, so it runs one at a time with other metadata downloads and with
     * downLoadWWW. The params are sent as query parameters and the result goes to the callback.
     */
    static synchronized void downLoadMeta(Activity activity, MetaConfig metaBean, MPaaSCallback callback) {
        LinkedTreeMap<String, String> params = metaBean.getParams();
        String path = MPaaSHelper.getPath(activity, params);
        try {

            GetRequest getRequest = OkGo.get(metaBean.getUrl());
            Set<Map.Entry<String, String>> entries = params.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                getRequest.params(entry.getKey(), entry.getValue());
            }

            Response response = null;
            try {
                // Only an IOException from execute counts as unreachable: it posts its event,
                // counts toward MPaaS.addFailTime and fails with CODE_META_REQUEST_ERROR.
                response = getRequest.execute();
            } catch (IOException e) {
                Timber.e(e);
                CoreEvent.post(1300,"get_remote_meta_error_request_not_reach_server");
                MPaaS.addFailTime();
                callback.fail(MPaaS.CODE_META_REQUEST_ERROR, e.getMessage());
                return;
            }
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string();
                MetaEntity metaEntity = GsonInit.fromJson(body, MetaEntity.class);
                Timber.d("%s", metaEntity);
                if(metaEntity.getCode()!=0){
                    callback.fail(metaEntity.getCode(), metaEntity.getMsg());
                }else {
                    // A reply whose data has no tenant_id is refused with CODE_META_TENANT_ERROR
                    // and is not cached.
                    if(TextUtils.isEmpty((CharSequence) metaEntity.getData().get("tenant_id"))){
                        CoreEvent.post(1300,"meta_api_return_developer_meta");
                        callback.fail(MPaaS.CODE_META_TENANT_ERROR, metaEntity.getMsg());
                    }else {
                        // The caller gets the data JSON before it is written to the cache path
                        // derived from the same params.
                        callback.success(GsonInit.toJson(metaEntity.getData()));
                        saveMeta(path, metaEntity);
                    }
                }
            }else {
                response.close();
                callback.fail(response.code(), response.message());
            }

        } catch (Exception e) {
            // Other exceptions, such as a parse failure, are reported with code -1.
            Timber.e(e);
            callback.fail(-1, e.getMessage());
        }
    }


    //项目启动时
    public static boolean preCordovaLoad(Activity activity) {
        // A hotupdate directory staged by downLoadWWW replaces www: www is moved to tmp, hotupdate
        // is renamed to www, tmp is deleted, and then HotUpdatePlugin.injectMeta runs with
        // callbacks that only log.
        File file = new File(activity.getFilesDir().getAbsolutePath() + "/hotupdate");
        if (file.exists()) {
            File now = new File(activity.getFilesDir(), "www");//raw htdocs
            File tmp = new File(activity.getFilesDir().getAbsolutePath() + "/tmp");
            now.renameTo(tmp);
            file.renameTo(now);
            IOUtils.delFileOrFolder(tmp);
            Timber.d("hotUpdate success!");
            HotUpdatePlugin.injectMeta(activity, new HotUpdatePlugin.OnInjectMetaCallback() {
                @Override
                public void onMetaFileNotFound() {
                    Timber.d("injectMeta onMetaFileNotFound!");
                }

                @Override
                public void onSuccess() {
                    Timber.d("injectMeta onSuccess!");
                }

                @Override
                public void onError(String errMsg) {
                    Timber.d("injectMeta error!");
                }
            });
        } else {
            Timber.d("don't exists hotUpdate!");
        }




        // Returns false whichever branch ran.
        return false;
    }


    synchronized static boolean downLoadWWW(String www_zip_url, Activity activity){
        // Returns true only when a new bundle was downloaded, matched its ETag, unpacked and was
        // staged as hotupdate. An empty URL, an ETag equal to the last stored MD5, a failed
        // request or a mismatch all return false.
        if(TextUtils.isEmpty(www_zip_url)){
            return false;
        }
        String tmpPath = activity.getFilesDir().getAbsolutePath() + "/tmp";
        File tmp = new File(tmpPath);
        IOUtils.delFileOrFolder(tmp);
        try {
            //检测md5
            Response execute = null;
            try {
                execute = OkGo.get(www_zip_url).execute();
            } catch (IOException e) {
                Timber.e(e);
                CoreEvent.post(1300,"download_hotupdate_failed_request_not_reach_server");
                MPaaS.addFailTime();
                return false;
            }

            // The ETag, with quotes removed, is the expected MD5 of the zip. When it equals the
            // MD5 stored after the last install, the body is closed unread. With no ETag and
            // nothing stored, both values are null and count as equal.
            String ETag = execute.header("ETag");
            if(ETag!=null){
                ETag = ETag.replaceAll("\"","");
            }
            String md5_null = PreferenceManager.getDefaultSharedPreferences(activity).getString("PAAS_HOTUPDATE_MD5", null);
            if(TextUtils.equals(ETag, md5_null)){
                Timber.d("this asset is downloaded, md5 is %s",md5_null);
                execute.close();
                return false;
            }
            //复制老的文件到tmp
            FileManager.copy(new File(activity.getFilesDir(), "www"), tmp);
            File file = null;
            try {
                file = new FileConvert(tmpPath, "www_new.zip").convertResponse(execute);
            } catch (Throwable throwable) {
                Timber.e(throwable);
                CoreEvent.post(1300,"download_hotupdate_failed_request_not_reach_server");
                MPaaS.addFailTime();
                return false;
            }
            CoreEvent.post(1300,"douwnload_app_asset_success_in_mpaasplugin");
            String md5 = MD5Utils.calculateHexStringMd5(file.getAbsolutePath());
            // The zip is checked against the ETag before unpacking; on a mismatch nothing is
            // staged and finally removes tmp.
            if (TextUtils.equals(md5, ETag)) {
                boolean success = FileManager.unZip(file, tmp);
                IOUtils.delFileOrFolder(file);
                if (success) {
                    CoreEvent.post(1300,"download_hotupdate_success");
                    File hotupdate = new File(activity.getFilesDir().getAbsolutePath() + "/hotupdate");

                    IOUtils.delFileOrFolder(hotupdate);
                    // Renaming tmp stages the bundle for preCordovaLoad, and the rename's result
                    // becomes the return value. The stored MD5 lets the next check skip the same
                    // bundle.
                    success = tmp.renameTo(hotupdate);
                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit().putString("PAAS_HOTUPDATE_MD5", md5).apply();
                } else {
                    CoreEvent.post(1300,"uppack_assets_error");
                }
                Timber.d("download_hotupdate_success");
                return success;
            } else {
                Timber.d("MD5 Check failed");
                return false;
            }
        } catch (Throwable throwable) {
            Timber.e(throwable);
            CoreEvent.post(1300,"douwnload_app_asset_error_in_mpaasplugin");
            return false;
        } finally {
            // Runs on every exit; after a successful rename there is no tmp left to delete.
            IOUtils.delFileOrFolder(tmp);
        }

    }


    /**
     * 生成版本更新提示框，已提示过或没有下载地址和商店渠道时返回 null
     */
    static VersionInfoDialog checkVersionUpdate(Activity activity, String apk_down_url, String storeType) {
        if (isVersionInfoDialogShow) {
            return null;
        }
        if (TextUtils.isEmpty(apk_down_url) && TextUtils.isEmpty(storeType)) {
            return null;
        }
        VersionInfoDialog dialog = new VersionInfoDialog.Builder(activity)
                .setTitle("发现新版本")
                .setContent("更新到新版本将会获得更友好的使用体验和更多的功能支持。")
                .setOnUpdateClickListener("立即更新", (di, i) -> {
                    // A download URL takes precedence over the store channel when both are
                    // present.
                    if (!TextUtils.isEmpty(apk_down_url)) {
                        openUrlInBrowser(activity, apk_down_url);
                    } else {
                        appStore(activity, storeType);
                    }
                }).create();
        // Marked before the dialog is shown, so any later check in this process gets null.
        isVersionInfoDialogShow = true;
        return dialog;


    }

    static void openUrlInBrowser(Activity activity, String url) {
        // Opens the URL with ACTION_VIEW in a new task; an empty URL, or no app to handle it, only
        // logs.
        if (StrUtils.isEmpty(url)) {
            Timber.d("url不能为空");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Timber.d("未安装浏览器");
        }
    }

    static void appStore(Activity activity, String channel) {
        String uri = "market://details?id=" + activity.getPackageName();
        if(TextUtils.equals("tencent",channel)){//腾讯应用商店
            uri = "http://a.app.qq.com/o/simple.jsp?pkgname=" + activity.getPackageName();
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
