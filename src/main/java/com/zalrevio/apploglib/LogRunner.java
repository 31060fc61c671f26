/*
 * Runs a background worker that takes tasks from the static queue shared through LogQueue and
 * handles them one at a time on its own thread. Action 0 turns a task into an entity through the
 * callback and stores it in the SLS local database. Action 1 reads stored records in pages, posts
 * them to the configured project and log store, and clears the database once everything is sent.
 * Action 2 ends the worker. setLogUploadConfig must run before an upload task, or that upload only
 * reports an error.
 */
package com.zalrevio.apploglib;

import android.content.Context;

import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogEntity;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.SLSDatabaseManager;
import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider;
import com.aliyun.sls.android.sdk.model.Log;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;
import com.zalrevio.apploglib.bean.LogUploadConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class LogRunner<T> implements Runnable {

    /**
     * Checked only after each whole page, so a batch can pass 2,097,152 bytes: with 30,000-byte
     * records, the first page of 100 already adds 3,000,000 bytes and the loop stops there.
     */
    private static final long UPLOAD_LOG_SIZE = 2 * 1024 * 1024;
    /**
     * Page size for every database query and the step by which the read offset advances.
     */
    private static final int DB_LIMITS = 100;

    private Context context;
    private LOGClient logClient;
    private LogUploadConfig logUploadConfig;
    private OnLogCallback<T> logCallback;

    public LogRunner(Context context, OnLogCallback<T> logCallback) {
        this.context = context;
        this.logCallback = logCallback;
        // Prepares the database before any write or upload can run on the worker.
        SLSDatabaseManager.getInstance().setupDB(context.getApplicationContext());
    }

    /**
     * Builds a new client on each call, with 15-second timeouts, two retries, caching off, and
     * credentials from the config.
     */
    public void setLogUploadConfig(LogUploadConfig logUploadConfig){
        this.logUploadConfig = logUploadConfig;
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        conf.setCachable(false);
        conf.setConnectType(ClientConfiguration.NetworkPolicy.WWAN_OR_WIFI);
        StsTokenCredentialProvider credentialProvider = new StsTokenCredentialProvider(logUploadConfig.getAccessKeyId(),
                logUploadConfig.getAccessKeySecret(), logUploadConfig.getSecurityToken());
        logClient = new LOGClient(context.getApplicationContext(), logUploadConfig.getEndpoint(), credentialProvider, conf);
    }

    @Override
    public void run() {
        // Exceptions are printed and the loop goes on, so one bad task does not stop the worker;
        // action values other than 0, 1 and 2 are ignored.
        while (true) {
            try {
                LogTask<T> task = LogQueue.takeTask();
                if (task == null){
                    continue;
                }
                switch (task.getAction()){
                    case 0:
                        writeLog(task);
                        break;
                    case 1:
                        // One random UUID names the topic for every batch of this upload,
                        // including the recursive calls.
                        uploadLog(task, 0, true, UUID.randomUUID().toString());
                        break;
                    case 2:
                        return;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 写入日志
     * @param task 日志任务
     */
    private void writeLog(LogTask<T> task){
        // Tasks with null content are skipped and nothing is stored.
        if (task.getContent() != null) {
            LogEntity logEntity = logCallback.onWrite(task);
            SLSDatabaseManager.getInstance().insertRecordIntoDB(logEntity);
        }
    }

    /**
     * 上传日志
     * @param task 日志任务
     * @param offset 数据库查找偏移
     * @param insertDeviceInfo 插入设备信息
     * @param uuid 日志主题标识
     */
    private void uploadLog(LogTask<T> task, int offset, boolean insertDeviceInfo, String uuid){
        if (logUploadConfig == null || logClient == null) {
            logCallback.onUpload(task, "\u76f8\u5173\u53c2\u6570\u672a\u914d\u7f6e\u6216\u914d\u7f6e\u9519\u8bef");
            return;
        }
        long uploadSize = 0;
        List<LogEntity> logEntities = new ArrayList<>();
        while (uploadSize < UPLOAD_LOG_SIZE){
            List<LogEntity> queryEntities = SLSDatabaseManager.getInstance().queryRecordFromDB(DB_LIMITS, offset);
            if (queryEntities == null || queryEntities.isEmpty()){
                break;
            }
            for (LogEntity queryEntity : queryEntities) {
                // Counts content bytes in the platform default charset.
                uploadSize += queryEntity.getContent().getBytes().length;
            }
            offset += DB_LIMITS;
            logEntities.addAll(queryEntities);
        }
        if (logEntities.isEmpty()){
            logCallback.onUpload(task, "\u672a\u5199\u5165\u4efb\u4f55\u65e5\u5fd7");
            return;
        }
        // Device info goes only into the first batch, because the recursive calls pass false.
        if (insertDeviceInfo && logCallback.getDeviceInfo() != null){
            logEntities.add(logCallback.getDeviceInfo());
        }
        LogGroup logGroup = new LogGroup(String.format(Locale.CHINA,"__app-log__%s",
                uuid), "android");
        for (LogEntity logEntity : logEntities) {
            Log log = new Log();
            log.PutContent(logEntity.getSource(), logEntity.getContent());
            // Divides the timestamp by 1000, turning milliseconds into seconds.
            log.PutTime(logEntity.getTimestamp() / 1000);
            logGroup.PutLog(log);
        }
        PostLogRequest request = new PostLogRequest(logUploadConfig.getProject(), logUploadConfig.getLogStore(), logGroup);
        try {
            // Waits for the result, so batches go out one after another on this thread.
            PostLogResult result = logClient.asyncPostLog(request, null).getResult();
            // Only status 200 continues: if a page remains at the next offset the method recurses,
            // otherwise it deletes every record and passes null to onUpload to report success.
            if (result.getStatusCode() == 200) {
                List<LogEntity> queryEntities = SLSDatabaseManager.getInstance().queryRecordFromDB(DB_LIMITS, offset);
                if (queryEntities != null && !queryEntities.isEmpty()){
                    uploadLog(task, offset, false, uuid);
                }else {
                    SLSDatabaseManager.getInstance().deleteAll();
                    logCallback.onUpload(task, null);
                }
            }
        } catch (LogException e) {
            e.printStackTrace();
            // Reports the cause when there is one, else the exception itself.
            logCallback.onUpload(task, String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
    }

    /**
     * 上传日志回调
     * @param <T> 上传数据实体
     */
    public interface OnLogCallback<T> {

        /**
         * Returns the entity to store for a write task.
         */
        LogEntity onWrite(LogTask<T> logTask);

        /**
         * Entity appended to the first upload batch; may be null.
         */
        LogEntity getDeviceInfo();

        /**
         * Receives null on success or an error text otherwise.
         */
        void onUpload(LogTask<T> logTask, String result);

    }

}
