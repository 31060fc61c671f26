/*
 * Two background threads form a pipeline. WriteWork stamps each log with the tenant code, inserts
 * it into the database and passes it to UploadWork. UploadWork posts each log on its own to an
 * Aliyun SLS log store and deletes the row only after success. Stored rows act as an outbox:
 * uploadStoreLogs queues every stored row again, and a row count check skips logs already deleted.
 * The context is weakly held; once it is gone, both threads dequeue logs and drop them.
 */
package com.zalrevio.plugin.white_screen_tracker;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.zalrevio.core.utils.DeviceIdentifier;
import com.zalrevio.plugin.white_screen_tracker.db.DB;
import com.zalrevio.plugin.white_screen_tracker.db.SLSConfigDao;
import com.zalrevio.plugin.white_screen_tracker.db.TrackLogDao;
import com.zalrevio.plugin.white_screen_tracker.entity.SLSConfig;
import com.zalrevio.plugin.white_screen_tracker.entity.TrackLog;
import com.zalrevio.plugin.white_screen_tracker.util.Utils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

class TrackWorker {

    private WeakReference<Context> context;
    private IWork writeWork;
    private IWork uploadWork;
    private DB db;

    TrackWorker(Context context, DB db) {
        this.context = new WeakReference<>(context);
        this.db = db;
        writeWork = new WriteWork();
        writeWork.start();
        uploadWork = new UploadWork();
        uploadWork.start();
    }

    /**
     * Each thread still handles the logs queued before its stop marker, then ends.
     */
    void exit() {
        if (writeWork != null) {
            writeWork.exit();
            writeWork = null;
        }
        if (uploadWork != null) {
            uploadWork.exit();
            uploadWork = null;
        }
    }

    void addLog(TrackLog log) {
        if (writeWork != null)
            writeWork.put(log);
    }

    void uploadStoreLogs() {
        if (uploadWork != null) {
            // Reads on the caller's thread. A log may be queued twice this way, but once its row
            // is deleted the later copy is skipped.
            List<TrackLog> logs = db.trackLogDao().getTrackLogs();
            for (TrackLog log : logs) {
                uploadWork.put(log);
            }
        }
    }

    private class WriteWork extends IWork {

        /**
         * Cached after the first non-empty lookup.
         */
        private volatile String tenantCode;

        @Override
        void execute(TrackLog log) {
            if (TextUtils.isEmpty(tenantCode))
                tenantCode = Utils.getTenantCode(context.get());
            log.setTenantCode(tenantCode);
            // The insert's row id becomes logId, which upload uses to check and delete the row.
            log.logId = db.trackLogDao().insert(log);
            // Forwarded only after the insert, so upload can find the row.
            if (uploadWork != null)
                uploadWork.put(log);
        }
    }

    private class UploadWork extends IWork {

        private volatile String deviceId;
        private TrackLog retrying;

        @Override
        void execute(TrackLog log) {
            // 获取deviceId
            if (TextUtils.isEmpty(deviceId))
                deviceId = DeviceIdentifier.getDeviceId(context.get());

            // With no device id the log is skipped but stays stored, so uploadStoreLogs can queue
            // it again.
            if (TextUtils.isEmpty(deviceId)) {
                Timber.d("deviceId为空，等待下次上传");
                return;
            }

            // 检查数据库是否删除过，没有保存在数据库则已经上传过了
            TrackLogDao trackLogDao = db.trackLogDao();
            // A count of zero means the row was deleted after a successful upload.
            if (trackLogDao.getCountWithId(log.logId) == 0) {
                Timber.d("已经上传过，直接返回，%s", log.toString());
                return;
            }

            // 获取SLSConfig
            SLSConfigDao slsConfigDao = db.slsConfigDao();
            SLSConfig slsConfig = Utils.getSLSConfig(context.get(), slsConfigDao);
            // With no config the row stays stored for a later attempt.
            if (slsConfig == null) {
                Timber.e("请求SLSConfig失败");
                return;
            }

            // 确认deviceId
            if (TextUtils.isEmpty(log.getDeviceId()))
                log.setDeviceId(deviceId);

            // 一次只上传一条数据
            LogGroup logGroup = new LogGroup("startup", "android");
            logGroup.PutLog(log.toSLSLog());

            // 上传
            LOGClient client = Utils.getLOGClient(context.get(), slsConfig);
            PostLogRequest request = new PostLogRequest(slsConfig.getProject(), slsConfig.getLogStore(), logGroup);
            try {
                // getResult blocks this thread until the post ends. deleteWithId runs only if it
                // did not throw.
                client.asyncPostLog(request, null).getResult();
                trackLogDao.deleteWithId(log.logId);
                Timber.d("上传成功: %s", log.toString());
            } catch (LogException e) {
                // Only a LogException wrapped inside one is inspected. Any other failure leaves
                // the row stored.
                if (e.getCause() instanceof LogException) {
                    LogException cause = ((LogException) e.getCause());
                    // On unauthorized, the stored config is cleared before retrying the same log
                    // once, so the retry does not reuse it; a second refusal leaves the row stored.
                    if ((cause.responseCode == 401 || "Unauthorized".equals(cause.getErrorCode())) && retrying != log) {
                        db.slsConfigDao().clear();
                        retrying = log;
                        execute(log);
                        retrying = null;
                    }
                }
            }
        }
    }

    /**
     * Thread that takes items from an unbounded queue, one at a time. A TrackLog is executed, and
     * any other item, such as exit's Boolean marker, ends the loop.
     */
    private abstract class IWork extends Thread {

        private BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        @Override
        public void run() {
            while (true) {
                try {
                    Object task = queue.take();
                    if (task instanceof TrackLog) {
                        if (context.get() == null)
                            Timber.d("%s context为空", getClass().getSimpleName());
                        else
                            execute((TrackLog) task);
                    } else {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        abstract void execute(TrackLog log);

        void put(TrackLog log) {
            try {
                queue.put(log);
            } catch (InterruptedException e) {
                Timber.d("%s put error", log.toString());
            }
        }

        void exit() {
            try {
                queue.put(true);
            } catch (InterruptedException e) {
                Timber.d("%s exit error", getClass().getSimpleName());
            }
        }
    }
}
