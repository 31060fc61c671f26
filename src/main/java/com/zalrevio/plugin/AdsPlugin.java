/*
 * Cordova plugin that records where a downloaded ad lives and opens the ad screen. savePath checks
 * that a path under the app's internal files directory exists, then writes its absolute path and
 * the ad config JSON into AppPrefs; an empty path clears both instead. openAdPage parses the
 * config into AdsConfig and launches AdsActivity with the image file.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.plugin.ads.AdsActivity;
import com.zalrevio.plugin.ads.AdsConfig;

import java.io.File;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsPlugin extends BaseCordovaPlugin {
    private enum Action {
        savePath,
        openAdPage
    }

    private AppPrefs appPrefs;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        Action actionEnum;
        try {
            // Action names must match the enum constants exactly; any other name makes onExecute
            // return false instead of answering the callback.
            actionEnum = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            return false;
        }
        switch (actionEnum) {
            case savePath:
                // getString throws when the first argument is absent, and getJSONObject throws
                // when the second is absent or not an object, so both are required even when the
                // path is empty.
                String path = args.getString(0);
                JSONObject config = args.getJSONObject(1);
                if (TextUtils.isEmpty(path)) {
                    appPrefs.setAdsPath("");
                    appPrefs.setAdsConfig("");
                } else {
                    // The path is read as relative to the app's internal files directory; a file
                    // that is not there is rejected without touching the stored values.
                    File file = new File(activity.getFilesDir(), path);
                    if (!file.exists()) {
                        callback.error("路径错误");
                        return true;
                    }
                    appPrefs.setAdsPath(file.getAbsolutePath());
                    appPrefs.setAdsConfig(config == null ? "" : config.toString());
                }
                callback.success();
                break;
            case openAdPage:
                String imagePath = FileManager.getAbsolutePath(args.getString(0));
                if (TextUtils.isEmpty(imagePath)) {
                    callback.error("路径不能为空");
                    return true;
                }
                File file = new File(imagePath);
                if (!file.exists()) {
                    callback.error("图片不存在");
                    return true;
                }
                config = args.getJSONObject(1);
                if (config == null) {
                    callback.error("参数不能为空");
                    return true;
                }
                AdsConfig adsConfig = GsonInit.fromJson(config.toString(), AdsConfig.class);
                AdsActivity.start(activity, adsConfig, file.getPath(), true);
                break;
        }
        return true;
    }
}
