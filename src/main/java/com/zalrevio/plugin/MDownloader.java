/*
 * Fetches JSON over HTTP or reads it from local files, and streams it through a fastjson
 * JSONReader into one of two parse routines, chosen by the caller's compatibleNotExist flag. It
 * also hands batches of files to TransferUtils for download. onExecute decodes the argument array
 * for each action and dispatches. Each heavy job then runs on the Cordova thread pool and reports
 * through callback() with the stage codes START, PROGRESS, SUCCESS and ERROR. The parse routines
 * get a base path resolved by FileUtils.getAbsolutePath plus the open readers, and this class
 * opens and closes the streams around them. Transfer ids are passed to
 * TransferUtils.interruptTransfer, and clearCompatibleCache clears state held by
 * CommonDataDownloadLogic2.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONReader;
import com.alibaba.fastjson.parser.JSONReaderScanner;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.JSONUtils;
import com.zalrevio.plugin.downloader.CommonDataDownloadLogic;
import com.zalrevio.plugin.downloader.CommonDataDownloadLogic2;
import com.zalrevio.plugin.downloader.CommonDataRule;
import com.zalrevio.plugin.downloader.MResponseException;
import com.zalrevio.plugin.downloader.TransferUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MDownloader extends MCordovaPlugin {

    private String action;
    private JSONArray paramsJson;

    /**
     * Keys read from the options object and from each entry of a file-download batch.
     */
    private static final String PARAM_URL = "url";
    private static final String PARAM_PATH = "path";
    private static final String PARAM_MODE = "mode";
    private static final String PARAM_METHOD = "httpMethod";
    /**
     * Action names accepted by onExecute; clearCompatibleCache is matched by a literal instead.
     */
    private static final String ACTION_DOWNLOAD = "downloadData";
    private static final String ACTION_DOWNLOAD_DATAFROMFILES = "downloadDataFromFiles";
    private static final String ACTION_DOWNLOAD_FILE = "downloadFile";
    private static final String ACTION_INTERRUPT_DOWNLOAD = "interruptDownload";

    /**
     * Values of the httpMethod option. Only GET_METHOD is ever tested, so any other number, not
     * just 2, takes the POST path.
     */
    public static final int GET_METHOD = 1;
    public static final int POST_METHOD = 2;

    /**
     * Stage codes passed as the first argument to callback(), so that each report names the stage
     * it belongs to.
     */
    private static final int START = 1;
    private static final int SUCCESS = 2;
    private static final int ERROR = 3;
    private static final int PROGRESS = 4;

    /**
     * BUF_INIT_LEN is a static field, so this setting applies to every scanner created afterwards
     * in the process, not only to this plugin's readers.
     */
    @Override
    protected void pluginInitialize() {
        // Larger read buffer for the streaming JSON parser
        JSONReaderScanner.BUF_INIT_LEN = 65536;
    }

    /**
     * Returns true for each recognised action and false otherwise. Argument errors from getString
     * or getJSONArray propagate as JSONException before any work is queued, while the long jobs
     * answer later from a pool thread.
     */
    @Override
    public boolean onExecute(String action, JSONArray paramsJson, CallbackContext callbackContext) throws JSONException {
        this.action = action;
        this.paramsJson = paramsJson;
        if (ACTION_DOWNLOAD.equals(action)) {
            String url = paramsJson.getString(0);
            String path = FileUtils.getAbsolutePath(paramsJson.getString(1));
            JSONObject paramsObj = paramsJson.optJSONObject(2);
            int httpMethod = GET_METHOD;
            if (paramsObj != null) {
                httpMethod = paramsObj.optInt(PARAM_METHOD, GET_METHOD);
            }
            boolean compatible = paramsObj != null && paramsObj.optBoolean("compatibleNotExist",false);
            // httpMethod can only differ from GET when an options object was passed, so paramsObj
            // is non-null in the else branch. There httpBodyFields is required (getJSONObject
            // throws if it is absent) and httpHeaderFields is optional.
            if (httpMethod == GET_METHOD) {
                downloadData(url, path, callbackContext, httpMethod, null, null,compatible);
            } else {
                Map postParams = JSONUtils.toMap(paramsObj.getJSONObject("httpBodyFields"));
                Map header = JSONUtils.toMap(paramsObj.optJSONObject("httpHeaderFields"));
                downloadData(url, path, callbackContext, httpMethod, postParams, header,compatible);
            }
        } else if (ACTION_DOWNLOAD_FILE.equals(action)) {
            JSONArray params = paramsJson.getJSONArray(0);
            JSONObject paramsObj = paramsJson.optJSONObject(1);
            // Arg 0 is the batch of objects with url and path; mode defaults to 0 and is passed to
            // TransferUtils unchanged.
            int downloadMode = 0;
            int httpMethod = GET_METHOD;
            if (paramsObj != null) {
                downloadMode = paramsObj.optInt(PARAM_MODE, 0);
                httpMethod = paramsObj.optInt(PARAM_METHOD, GET_METHOD);
            }
            if (httpMethod == GET_METHOD) {
                downloadFile(params, downloadMode, callbackContext, httpMethod, null, null);
            } else {
                Map postParams = JSONUtils.toMap(paramsObj.getJSONObject("httpBodyFields"));
                Map header = JSONUtils.toMap(paramsObj.optJSONObject("httpHeaderFields"));
                downloadFile(params, downloadMode, callbackContext, httpMethod, postParams, header);
            }
        } else if (ACTION_DOWNLOAD_DATAFROMFILES.equals(action)) {
            // Arg 1 is resolved with getAbsolutePath into the base path given to the parse
            // routine. A missing options object is replaced by an empty one, so compatible
            // defaults to false.
            JSONArray pathArray = paramsJson.getJSONArray(0);
            String assetType = paramsJson.getString(1);
            String dataBasePath = FileUtils.getAbsolutePath(assetType);
            JSONObject paramsObj = paramsJson.optJSONObject(2);
            if (null == paramsObj){
                paramsObj = new JSONObject();
            }
            boolean compatible = paramsObj.optBoolean("compatibleNotExist",false);
            downloadDataFromFiles(pathArray, dataBasePath, callbackContext,compatible);
        } else if (ACTION_INTERRUPT_DOWNLOAD.equals(action)) {
            // optLong yields 0 when the id is absent, and that 0 is still passed on.
            interruptDownload(paramsJson.optLong(0), callbackContext);
        } else if ("clearCompatibleCache".equals(action)){
            // Clears the state kept by the compatible-mode logic and answers OK at once on the
            // calling thread.
            CommonDataDownloadLogic2.clearTableGroup();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else {
            return false;
        }
        return true;
    }

    /**
     * 停止下载
     */
    private void interruptDownload(long transferId, CallbackContext callbackContext) {
        // A null result means TransferUtils had no transfer to stop for that id; otherwise the
        // transfer's JSON is returned to the page.
        TransferUtils.TransferResult transResult = TransferUtils.getInstance().interruptTransfer(transferId);
        if (transResult != null) {
            success(callbackContext, transResult.toJson());
        } else {
            error(callbackContext, "无法停止该下载队列。该下载队列已完成或者不存在");
        }
    }

    /**
     * 使用文件数据执行下载
     */
    private void downloadDataFromFiles(JSONArray pathArray, String dataBasePath, CallbackContext callbackContext,boolean compatible) {
        // The Future returned by submit is discarded, so every outcome has to be reported through
        // callback inside run.
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                List<InputStream> jsonStream = new ArrayList<>();
                try {
                    long t1 = System.currentTimeMillis();
                    callback(START, callbackContext, true);
                    List<JSONReader> jsonReaderList = new ArrayList<>();
                    List<InputStreamReader> streamReaderList = new ArrayList<>();
                    // Every file is opened before any is parsed, so one missing path aborts the
                    // whole batch with ERROR before parsing begins. Example: with three paths
                    // where the second is absent, the first file is opened, ERROR "file does not
                    // exist" is sent, and the finally block closes that first stream.
                    for (int i = 0; i < pathArray.length(); i++) {
                        String path = FileUtils.getAbsolutePath(pathArray.getString(i));
                        if (TextUtils.isEmpty(path) || !FileUtils.isExistFile(path)) {
                            callback(ERROR, callbackContext, false, getErrJson("file does not exist"));
                            return;
                        }
                        FileInputStream fileInputStream = new FileInputStream(new File(path));
                        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                        JSONReader jsonReader = new JSONReader(inputStreamReader);
                        jsonReaderList.add(jsonReader);
                        jsonStream.add(fileInputStream);
                        streamReaderList.add(inputStreamReader);
                    }
                    long t2 = System.currentTimeMillis();
                    L.d(TAG, "read file" + (t2 - t1) + "ms");

                    // All readers go to a single parseMultipleJson call, in the same order as
                    // pathArray.
                    if (compatible) {
                        CommonDataDownloadLogic2.parseMultipleJson(dataBasePath, jsonReaderList);
                    } else {
                        CommonDataDownloadLogic.parseMultipleJson(dataBasePath, jsonReaderList);
                    }

                    // For each file, the JSON reader is closed first, then the InputStreamReader,
                    // then the raw stream. The three lists were filled together, so index i refers
                    // to the same file in each.
                    for (int i = 0; i < jsonReaderList.size(); i++) {
                        JSONReader jsonReader = jsonReaderList.get(i);
                        InputStreamReader inputStreamReader = streamReaderList.get(i);
                        InputStream fileInputStream = jsonStream.get(i);
                        jsonReader.close();
                        inputStreamReader.close();
                        fileInputStream.close();
                    }
                    long t3 = System.currentTimeMillis();
                    L.d(TAG, "close stream" + (t3 - t2) + "ms");
                    // SUCCESS is sent only after every stream is closed; an exception while
                    // closing turns the result into ERROR instead.
                    callback(SUCCESS, callbackContext, true);
                } catch (Exception e) {
                    // The exception message becomes the error JSON, so an exception without a
                    // message hands null to getErrJson.
                    L.e(TAG, "", e);
                    callback(ERROR, callbackContext, false, getErrJson(e.getMessage()));
                    Timber.e(e);
                } finally {
                    // Files left open by a missing path or a failed parse are closed here.
                    for (InputStream in : jsonStream) IOUtils.closeQuietly(in);
                }
            }
        });
    }

    /**
     * 根据URL下载数据
     * @param compatible 是否使用兼容模式
     */
    private void downloadData(String url, String dataBasePath, CallbackContext callbackContext, int httpMethod, Map postParams, Map header,boolean compatible) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // START is sent before the request is made, so the page sees a start even when the
                // request then fails.
                callback(START, callbackContext, true);
                long t1 = System.currentTimeMillis();
                JSONReader jsonReader = null;
                InputStream stream = null;
                InputStreamReader streamReader = null;
                try {
                    Response response;
                    // Only GET_METHOD picks get; every other value posts the body fields and
                    // headers.
                    if (httpMethod == GET_METHOD) {
                        response = OkHttpUtil.get(url);
                    } else {
                        response = OkHttpUtil.post(url, postParams, header);
                    }
                    // On a status outside 200–299 the error goes back through error() rather than
                    // callback(ERROR). The body is closed here because no stream has been taken
                    // from it, and the finally block then only logs the elapsed time.
                    if (!response.isSuccessful()) {
                        L.e(TAG, "code:" + response.code());
                        error(callbackContext, "请求url错误, 请稍后重试. url:" + url);
                        if (response.body() != null){
                            response.body().close();
                        }
                        return;
                    }
                    stream = response.body().byteStream();
                    long t2 = System.currentTimeMillis();
                    L.i(TAG, "downloadData request used time:" + (t2 - t1) + "ms");

                    // The body is parsed as it streams in, without reading it fully first. The
                    // parse routine returns a CommonDataRule that is only logged here.
                    streamReader = new InputStreamReader(stream);
                    jsonReader = new JSONReader(streamReader);
                    CommonDataRule rules;
                    if (compatible) {
                        rules = CommonDataDownloadLogic2.parseJson(dataBasePath, jsonReader);
                    } else {
                        rules = CommonDataDownloadLogic.parseJson(dataBasePath, jsonReader);
                    }
                    L.d(TAG, "onParseComplete rules:" + rules);
                    callback(SUCCESS, callbackContext, true);
                    long t4 = System.currentTimeMillis();
                    L.i(TAG, "downloadData parseJson used time:" + (t4 - t2) + "ms");
                } catch (MResponseException e) {
                    L.e(TAG,"MResponseException", e);
                    callback(ERROR, callbackContext, false, e.toJson());
                } catch (Exception e) {
                    L.e(TAG, "downloadData error:", e);
                    callback(ERROR, callbackContext, false, getErrJson(e.toString()));
                } finally {
                    L.d(TAG, "downloadData total used time: " + (System.currentTimeMillis() - t1) + "ms");
                    // Closes in reverse order of creation. Each close is null-checked because a
                    // failed request leaves some of them unset, and close failures are only logged
                    // so the later closes still run.
                    if (jsonReader != null) {
                        jsonReader.close();
                    }
                    if (streamReader != null) {
                        try {
                            streamReader.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadData close reader Exception:", e);
                        }
                    }
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadData close Stream Exception:",e);
                        }
                    }
                }
            }
        });
    }

    /**
     * 下载文件
     */
    private void downloadFile(JSONArray args, int mode, CallbackContext callbackContext, int httpMethod, Map postParams, Map header) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // One FileBean is built per entry, and the whole entry object is kept as
                    // params so that progress and failure reports echo the caller's own item back.
                    List<TransferUtils.FileBean> beans = new ArrayList<>();
                    for (int i = 0; i < args.length(); i++) {
                        JSONObject obj = args.getJSONObject(i);
                        String url = obj.getString(PARAM_URL);
                        String path = FileUtils.getAbsolutePath(obj.getString(PARAM_PATH));
                        TransferUtils.FileBean fileBean = new TransferUtils.FileBean();
                        fileBean.url = url;
                        fileBean.localPath = path;
                        fileBean.params = obj;
                        beans.add(fileBean);
                    }
                    L.d(TAG, "beans:" + beans);
                    // TransferUtils drives the batch and calls back as it goes; onStart forwards
                    // the transfer JSON with the START stage.
                    TransferUtils.getInstance().download(beans, mode, new TransferUtils.RequestCallback() {
                        @Override
                        public void onStart(JSONObject transferJson) {
                            L.i(TAG, "onStart...");
                            callback(START, callbackContext, true, transferJson);
                        }

                        @Override
                        public void onProgress(int size, int total, TransferUtils.FileBean fileBean) {
                            // size and total are passed straight through with the file's entry.
                            // callback's boolean argument is true here and in START and ERROR, but
                            // false in onComplete's SUCCESS.
                            callback(PROGRESS, callbackContext, true, fileBean.params, size, total);
                        }

                        @Override
                        public void onComplete() {
                            callback(SUCCESS, callbackContext, false);
                        }

                        @Override
                        public void onFailure(TransferUtils.FileBean fileBean, int errorCode, String err) {
                            L.e(TAG, "下载失败：" + err + ", obj:" + fileBean.params);
                            // A failure carries the failing file's entry plus a JSON with the
                            // numeric code and the message.
                            callback(ERROR, callbackContext, true, fileBean.params, getErrJson(errorCode, err));
                        }
                    }, httpMethod, postParams, header);
                } catch (JSONException e) {
                    // A malformed entry, for example one missing url or path, stops the batch
                    // before TransferUtils is called, and the page gets a plain error rather than
                    // an ERROR stage.
                    L.e(TAG, "参数不合法", e);
                    error(callbackContext, "参数不合法:" + e.getMessage());
                }
            }
        });
    }

}
