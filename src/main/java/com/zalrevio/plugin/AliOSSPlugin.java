/*
 * Cordova plugin that runs Alibaba OSS uploads, downloads and metadata lookups on Cordova's thread
 * pool. Transfer actions report a stream of numbered events through one kept-open callback:
 * ON_START once a client is built, ON_PROGRESS as bytes or objects complete, ON_ERROR for each
 * failure, and ON_FINISH last, the only event that closes the callback. headObject instead answers
 * once with the head result or an error. Argument 0 describes the object or batch, and argument 1
 * holds the client options passed to OSSHelper.
 */
package com.zalrevio.plugin;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.alioss.OSSHelper;
import com.zalrevio.plugin.alioss.OSSObjectBatchInfo;
import com.zalrevio.plugin.alioss.OSSObjectInfo;
import com.zalrevio.plugin.alioss.OSSOptionsInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 阿里OSS
 */
public class AliOSSPlugin extends BaseCordovaPlugin {
    /**
     * Event codes sent as the first value of each success message, so JavaScript tells the events
     * apart by this number.
     */
    private static final int ON_START = 1;
    private static final int ON_PROGRESS = 2;
    private static final int ON_FINISH = 3;
    private static final int ON_ERROR = 4;

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        switch (action) {
            case "putObject":
                handleObject(true, args, callback);
                return true;
            case "putObjects":
                handleObjects(true, args, callback);
                return true;
            case "getObject":
                handleObject(false, args, callback);
                return true;
            case "getObjects":
                handleObjects(false, args, callback);
                return true;
            case "headObject":
                headObject(args, callback);
                return true;
        }
        return false;
    }

    /**
     * isSend picks resumable upload over resumable download; the same object JSON from argument 0
     * is echoed in every progress and error event.
     */
    private void handleObject(boolean isSend, JSONArray args, CallbackWrapper callback) {
        cordova.getThreadPool()
                .submit(() -> {
                    JSONObject json = args.optJSONObject(0);
                    OSSObjectInfo objectInfo = OSSObjectInfo.withJson(json);
                    OSSOptionsInfo optionsInfo = OSSOptionsInfo.withJson(args.optJSONObject(1));

                    // A client that can't be made ends in onError and onFinish, with no onStart.
                    try {
                        OSSClient ossClient = OSSHelper.getOSSClient(activity, objectInfo.getEndPoint(),
                                objectInfo.getFederationAuthUrl(), optionsInfo);
                        onStart(callback);
                        OSSProgressCallback progressCallback = (request, currentSize, totalSize) -> onProgress(callback, json, currentSize, totalSize);
                        if (isSend) {
                            OSSHelper.resumeUpload(activity, ossClient, objectInfo, progressCallback);
                        } else {
                            OSSHelper.resumeDownload(ossClient, objectInfo, progressCallback);
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                        onError(callback, json, StrUtils.transformThrowable(e));
                    }
                    // Placed outside the try so the callback is closed after both success and
                    // failure.
                    onFinish(callback);
                });
    }

    private void handleObjects(boolean isSend, JSONArray args, CallbackWrapper callback) {
        cordova.getThreadPool()
                .submit(() -> {
                    OSSObjectBatchInfo objectBatchInfo = OSSObjectBatchInfo.withJson(args.optJSONObject(0));
                    OSSOptionsInfo optionsInfo = OSSOptionsInfo.withJson(args.optJSONObject(1));

                    List<OSSObjectBatchInfo.OSSObject> data = objectBatchInfo.getData();
                    // An empty or missing batch returns before any event is sent, so the callback
                    // gets neither onStart nor onFinish.
                    if (data == null || data.isEmpty()) {
                        Timber.e("data is empty");
                        return;
                    }
                    OSSClient ossClient;
                    try {
                        ossClient = OSSHelper.getOSSClient(activity, objectBatchInfo.getEndPoint(),
                                objectBatchInfo.getFederationAuthUrl(), optionsInfo);
                    } catch (Exception e) {
                        // A client that can't be made ends in onError and onFinish, with no onStart.
                        Timber.e(e);
                        onError(callback, args.optJSONObject(0), StrUtils.transformThrowable(e));
                        onFinish(callback);
                        return;
                    }
                    onStart(callback);
                    int len = data.size();
                    // Objects are handled one after another on this single pool thread; after each
                    // success, progress carries the number done and the total, so three objects
                    // give (1, 3), (2, 3), (3, 3).
                    for (int i = 0; i < len; i++) {
                        OSSObjectBatchInfo.OSSObject object = data.get(i);
                        try {
                            if (isSend) {
                                OSSHelper.upload(ossClient, object);
                            } else {
                                OSSHelper.download(ossClient, object);
                            }
                            onProgress(callback, object.toJson(), i + 1, len);
                        } catch (Exception e) {
                            Timber.e(e);
                            onError(callback, object.toJson(), StrUtils.transformThrowable(e));
                            // A failed object gets onError and no progress event; with interrupt
                            // set the loop stops there, otherwise it carries on, and onFinish is
                            // sent either way. For three objects where the second fails without
                            // interrupt, the events are start, progress (1, 3), error, progress
                            // (3, 3), finish.
                            if (optionsInfo.isInterrupt()) {
                                break;
                            }
                        }
                    }
                    onFinish(callback);
                });
    }

    private void headObject(JSONArray args, CallbackWrapper callback) {
        cordova.getThreadPool()
                .submit(() -> {
                    OSSObjectInfo objectInfo = OSSObjectInfo.withJson(args.optJSONObject(0));
                    OSSOptionsInfo optionsInfo = OSSOptionsInfo.withJson(args.optJSONObject(1));
                    try {
                        OSSClient ossClient = OSSHelper.getOSSClient(activity, objectInfo.getEndPoint(),
                                objectInfo.getFederationAuthUrl(), optionsInfo);
                        // Unlike the transfer actions, this answers once and closes the callback,
                        // using defError on any failure.
                        callback.success(OSSHelper.head(ossClient, objectInfo));
                    } catch (Exception e) {
                        Timber.e(e);
                        callback.defError(e);
                    }
                });
    }

    private void onStart(CallbackWrapper callback) {
        callback.keep(true).success(ON_START, "onStart");
    }

    private void onProgress(CallbackWrapper callback, JSONObject json, long currentSize, long totalSize) {
        callback.keep(true).success(ON_PROGRESS, json, currentSize, totalSize);
    }

    private void onFinish(CallbackWrapper callback) {
        callback.keep(false).success(ON_FINISH, "onFinish");
    }

    private void onError(CallbackWrapper callback, JSONObject json, String message) {
        // Failures go out through success rather than error, carrying the object JSON and an error
        // JSON built from OTHER_ERROR_CODE and the message.
        callback.keep(true).success(ON_ERROR, json, CallbackWrapper.errorJSON(CallbackWrapper.OTHER_ERROR_CODE, message));
    }

}
