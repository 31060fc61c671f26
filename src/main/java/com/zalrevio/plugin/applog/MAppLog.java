/*
 * A WebSocket plugin that feeds a background log runner through the shared LogQueue. initialize
 * starts the runner. execute turns writeLog and uploadLog calls into tasks with action 0 (write)
 * or 1 (upload), and setConfig stores a plugin-log level in preferences. writeLog and uploadLog
 * reply on their own only for bad input or interruption. Otherwise the reply comes from the runner
 * callbacks onWrite and onUpload, through the callback context carried inside the task. pluginLog
 * lets other code record plugin requests and responses when the stored level is above 0.
 */
package com.zalrevio.plugin.applog;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.sls.android.sdk.LogEntity;
import com.zalrevio.apploglib.LogQueue;
import com.zalrevio.apploglib.LogRunner;
import com.zalrevio.apploglib.LogTask;
import com.zalrevio.apploglib.bean.LogContent;
import com.zalrevio.apploglib.bean.LogData;
import com.zalrevio.apploglib.bean.LogDataWithPlugin;
import com.zalrevio.apploglib.bean.LogDataWithUpload;
import com.zalrevio.apploglib.bean.LogDataWithWeb;
import com.zalrevio.apploglib.bean.LogUploadConfig;
import com.zalrevio.apploglib.utils.LogDateFormat;
import com.zalrevio.apploglib.utils.LogPrefs;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.websocketlib.plugin.WebSocketPlugin;
import com.zalrevio.websocketlib.plugin.callback.WebSocketCallbackContext;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MAppLog extends WebSocketPlugin implements LogRunner.OnLogCallback<LogContent<LogData>> {
    /**
     * Created in initialize, which must therefore run before uploadLog, since uploadLog hands the
     * upload config to it.
     */
    private LogRunner<LogContent<LogData>> logRunner;

    public MAppLog(Context context) {
        super(context);
    }

    @Override
    public void initialize() {
        super.initialize();
        // This plugin is the callback target, so write and upload results come back to the
        // overrides below.
        logRunner = new LogRunner<>(context, this);
        submit(logRunner);
    }

    @Override
    public void onDestroy() {
        // The queue is static and shared, so it is stopped before the base class tears down.
        LogQueue.stop();
        super.onDestroy();
    }

    @Override
    public boolean execute(String method, JSONArray args, WebSocketCallbackContext callbackContext) throws JSONException {
        switch (method) {
            case "writeLog":
                writeLog(args, callbackContext);
                return true;

            case "uploadLog":
                uploadLog(args, callbackContext);
                return true;
            case "setConfig":
                setConfig(args, callbackContext);
                return true;
        }

        return false;
    }

    @Override
    public LogEntity onWrite(LogTask<LogContent<LogData>> task) {
        Timber.d("---------onUpload: 写入成功");

        if (task.getContent() == null) {
            LogEntity log = new LogEntity();
            log.setSource("__error__");
            log.setContent("task.getContent() is null");
            return log;
        }

        LogData data = task.getContent().getData();
        if (data instanceof LogDataWithWeb) {
            LogDataWithWeb d = (LogDataWithWeb) data;
            WebSocketCallbackContext cbc = d.getCallbackContext();
            if (cbc != null) {
                cbc.success();
            }
        }
        LogEntity log = new LogEntity();
        log.setSource(task.getContent().getSource());
        log.setContent(task.getContent().getData().dataToString());
        // The timestamp marks when the task is processed, not when it was queued.
        log.setTimestamp(System.currentTimeMillis());
        return log;
    }

    @Override
    public LogEntity getDeviceInfo() {
        String content = GsonInit.toJson(DeviceInfo.getInstance(context));
        LogEntity log = new LogEntity();
        log.setSource("__deviceInfo__");
        log.setContent(content);
        log.setTimestamp(System.currentTimeMillis());
        return log;
    }

    @Override
    public void onUpload(LogTask<LogContent<LogData>> task, String error) {
        // A null error means the upload succeeded.
        if (error == null) {
            Timber.d("---------onUpload: 上传成功");
        } else {
            Timber.d("---------onUpload: 上传失败，error = %s", error);
        }
        if (task.getContent() == null) return;

        LogData data = task.getContent().getData();
        // Only upload tasks carry a callback to answer; the error text is passed to defError
        // unchanged.
        if (data instanceof LogDataWithUpload) {
            LogDataWithUpload d = (LogDataWithUpload) data;
            WebSocketCallbackContext cbc = d.getCallbackContext();
            if (cbc != null) {
                if (error == null) {
                    cbc.success();
                } else {
                    cbc.defError(error);
                }
            }
        }
    }

    /**
     * 写入日志
     */
    private void writeLog(JSONArray args, WebSocketCallbackContext callbackContext) {
        // optString gives an empty string when index 0 is missing, so a missing argument and an
        // empty one both fail this check.
        String content = args.optString(0);
        if (TextUtils.isEmpty(content)) {
            callbackContext.paramsError("content不能为空");
            return;
        }

        LogDataWithWeb data = new LogDataWithWeb();
        data.setData(content);
        data.setCallbackContext(callbackContext);

        LogContent<LogData> c = new LogContent<>();
        // The source has the form __web_<current millis>__, so each write gets its own tag.
        c.setSource(String.format(Locale.CHINA, "__web_%s__", System.currentTimeMillis()));
        c.setData(data);

        LogTask<LogContent<LogData>> task = new LogTask<>();
        // 0: 写入
        task.setAction(0);
        task.setContent(c);
        try {
            // putTask declares InterruptedException; when it is thrown, the caller gets an error
            // at once instead of a reply from onWrite.
            LogQueue.putTask(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
            callbackContext.defError("写入失败, error: " + e.getMessage());
        }
    }

    /**
     * 上传日志
     */
    private void uploadLog(JSONArray args, WebSocketCallbackContext callbackContext) {
        try {
            // 1. 检查参数时候正确
            JSONObject configJsonObject = args.optJSONObject(0);
            if (configJsonObject == null) {
                callbackContext.paramsError("config不能为空");
                return;
            }
            LogUploadConfig config = GsonInit.fromJson(configJsonObject, LogUploadConfig.class);
            String checkArgsMessage = config.checkArgs();
            // checkArgs returns an empty or null message for a valid config; any text it returns
            // is sent back as the parameter error.
            if (!TextUtils.isEmpty(checkArgsMessage)) {
                callbackContext.paramsError(checkArgsMessage);
                return;
            }

            // 2. 上传前设置config
            logRunner.setLogUploadConfig(config);

            LogDataWithUpload data = new LogDataWithUpload();
            data.setCallbackContext(callbackContext);

            LogContent<LogData> c = new LogContent<>();
            c.setSource("upload");
            c.setData(data);

            LogTask<LogContent<LogData>> task = new LogTask<>();
            // 1: 上传
            task.setAction(1);
            task.setContent(c);
            LogQueue.putTask(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
            callbackContext.defError("上传失败, error: " + e.getMessage());
        }
    }

    /**
     * 设置config
     */
    private void setConfig(JSONArray args, WebSocketCallbackContext callbackContext) {
        // 1. 检查参数时候正确
        JSONObject configJsonObject = args.optJSONObject(0);
        if (configJsonObject == null) {
            callbackContext.paramsError("config不能为空");
            return;
        }
        // 获取等级
        int level = configJsonObject.optInt("level", 0);
        if (level < 0 || level > 2) {
            level = 0;
        }

        // 保存
        LogPrefs.edit(context)
                .putInt(LogPrefs.KEY_LEVEL, level)
                .apply();

        callbackContext.success();
    }


    /**
     * 记录插件日志
     */
    public static void pluginLog(Context context, boolean isRequest, String plugin, String method, String args, String callbackId) {
        // Level 0 turns plugin logging off. Level 1 also records the args; level 2 records class,
        // method and time without them.
        int level = LogPrefs.getDefault(context).getInt(LogPrefs.KEY_LEVEL, 0);
        if (level == 0) return;

        LogDataWithPlugin d = new LogDataWithPlugin();
        d.setClassName(plugin);
        d.setMethod(method);
        d.setArgs(level == 1 ? args : null);
        d.setTime(LogDateFormat.getCurrentFormatTime());

        LogContent<LogData> c = new LogContent<>();
        // The source pairs direction and callback id; a request with callback id 7 gives
        // __request_7__.
        c.setSource(String.format(Locale.CHINA, "__%s_%s__", isRequest ? "request" : "response", callbackId));
        c.setData(d);

        LogTask<LogContent<LogData>> task = new LogTask<>();
        // 0: 写入
        task.setAction(0);
        task.setContent(c);
        try {
            LogQueue.putTask(task);
        } catch (InterruptedException e) {
            // Interruption only prints the trace, because there is no caller here to answer.
            e.printStackTrace();
        }
    }
}
