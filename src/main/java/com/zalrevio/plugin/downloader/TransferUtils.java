/*
 * Runs downloads of file lists in the background, one thread per list. download gives each list (a
 * transfer) an id, stores its TransferResult in running and starts a thread named after that id.
 * The thread calls fetch for each FileBean in order, updates the result's counts and reports each
 * step through the RequestCallback, on that thread and not the caller's. interruptTransfer takes
 * the result out of running and sets its interrupted flag. The worker checks that flag between
 * files and during each copy, then ends without further callbacks.
 */
package com.zalrevio.plugin.downloader;

import com.zalrevio.core.http.OkHttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads lists of files, each list (a transfer) on its own thread, one file after another.
 * Mode 0 stops at the first failed file; any other mode goes on with the next one.
 */
public class TransferUtils {
    private static final TransferUtils INSTANCE = new TransferUtils();

    /**
     * The first transfer gets id 1 and the next 2, because getAndIncrement returns the value
     * before adding one.
     */
    private final AtomicLong nextId = new AtomicLong(1);
    /**
     * Holds a transfer only until its thread ends or interruptTransfer takes it out, whichever
     * comes first. Both the caller's thread and worker threads change it, so it is a concurrent
     * map.
     */
    private final Map<Long, TransferResult> running = new ConcurrentHashMap<>();

    public static TransferUtils getInstance() {
        return INSTANCE;
    }

    /**
     * A file to fetch: its url, where it goes, and the page's entry it came from.
     */
    public static class FileBean {
        public String url;
        public String localPath;
        public JSONObject params;

        @Override
        public String toString() {
            return "FileBean{url=" + url + ", localPath=" + localPath + "}";
        }
    }

    public interface RequestCallback {
        void onStart(JSONObject transferJson);

        /**
         * A file finished: size files of total are done.
         */
        void onProgress(int size, int total, FileBean fileBean);

        void onComplete();

        void onFailure(FileBean fileBean, int errorCode, String err);
    }

    /**
     * Where a transfer stands.
     */
    public static class TransferResult {
        final long id;
        final int total;
        /**
         * Only the worker thread increments these counts. They are volatile so a caller holding
         * the result returned by interruptTransfer reads the current values.
         */
        volatile int finished;
        volatile int failed;
        /**
         * interruptTransfer sets this from another thread. The worker reads it before each file,
         * after each fetch and before each buffer read.
         */
        volatile boolean interrupted;

        TransferResult(long id, int total) {
            this.id = id;
            this.total = total;
        }

        /**
         * {id, total, finished, failed, interrupted}.
         */
        public JSONObject toJson() {
            try {
                return new JSONObject().put("id", id).put("total", total).put("finished", finished)
                        .put("failed", failed).put("interrupted", interrupted);
            } catch (JSONException e) {
                // put fails only on a null key or a non-finite double, and neither can occur here,
                // so the checked exception becomes an unchecked one.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Starts a transfer; httpMethod 1 is GET, anything else a form POST of postParams with header.
     */
    public void download(List<FileBean> beans, int mode, RequestCallback callback, int httpMethod,
                         Map postParams, Map header) {
        // The result is registered before the thread starts, so interruptTransfer can find it at
        // once. An empty list gives total 0, then onStart followed directly by onComplete.
        TransferResult result = new TransferResult(nextId.getAndIncrement(), beans.size());
        running.put(result.id, result);
        new Thread(() -> {
            callback.onStart(result.toJson());
            try {
                for (FileBean bean : beans) {
                    if (result.interrupted) {
                        return;
                    }
                    try {
                        fetch(bean, httpMethod, postParams, header, result);
                        // A fetch cut short by an interrupt returns normally after deleting its
                        // file, so this check keeps that file out of finished.
                        if (result.interrupted) {
                            return;
                        }
                        result.finished++;
                        callback.onProgress(result.finished, result.total, bean);
                    } catch (Exception e) {
                        // A failure that follows an interrupt is not reported. The thread ends
                        // without onFailure or onComplete.
                        if (result.interrupted) {
                            return;
                        }
                        result.failed++;
                        // The code is the HTTP status for a rejected response, or -1 for any other
                        // exception, such as an I/O error.
                        callback.onFailure(bean, e instanceof HttpError ? ((HttpError) e).code : -1, e.getMessage());
                        // In mode 0, three files with the second one failing give finished 1 and
                        // failed 1. onFailure comes first, then onComplete, and the third file is
                        // never requested.
                        if (mode == 0) {
                            break;
                        }
                    }
                }
                if (!result.interrupted) {
                    callback.onComplete();
                }
            } finally {
                // Runs on every exit, even when a callback throws. After an interrupt the entry is
                // already gone and this does nothing.
                running.remove(result.id);
            }
        }, "Transfer-" + result.id).start();
    }

    /**
     * Stops a running transfer, leaving its current file unfinished and removed; null when it is
     * finished or unknown.
     */
    public TransferResult interruptTransfer(long id) {
        // Removing first means a second call for the same id returns null. The worker keeps its
        // own reference and still sees the flag.
        TransferResult result = running.remove(id);
        if (result != null) {
            result.interrupted = true;
        }
        return result;
    }

    private static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static void fetch(FileBean bean, int httpMethod, Map postParams, Map header, TransferResult result)
            throws Exception {
        // The response is closed on every path, whether the method returns or throws.
        try (Response response = httpMethod == 1 ? OkHttpUtil.get(bean.url) : OkHttpUtil.post(bean.url, postParams, header)) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new HttpError(response.code(), "HTTP " + response.code() + " " + bean.url);
            }
            File file = new File(bean.localPath);
            // A bare file name has no parent, so there is nothing to create. If mkdirs fails, the
            // error shows up when FileOutputStream opens the file.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Because the flag is checked before each read, an interrupt stops the copy within
                // one 8192-byte buffer.
                for (int n; !result.interrupted && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The partial file is deleted here. The caller's next interrupted check then ends the
            // transfer.
            if (result.interrupted) {
                file.delete();
            }
        }
    }
}
