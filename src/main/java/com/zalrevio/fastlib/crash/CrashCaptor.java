/*
 * Installs itself as the default uncaught-exception handler, chained to whichever handler was set
 * before. It also starts a background thread that uploads crash files found from earlier runs. On
 * a crash it writes the stack trace as UTF-8 into a new crash file, only when crash logging is
 * turned on, and then passes the exception on, so the previous handler still runs.
 */
package com.zalrevio.fastlib.crash;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.zalrevio.fastlib.utils.FileMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;
import com.zalrevio.fastlib.utils.UploadMgr;
import com.zalrevio.fastlib.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Writes the stack of an uncaught exception into a crash file, then hands the exception to the
 * handler that was there before. The crash files left by earlier runs are uploaded at init.
 */
public class CrashCaptor implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashCaptor";

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashCaptor(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    public static void init(Application application) {
        // The current default handler is read before it is replaced, so the captor keeps the
        // earlier one as previous.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashCaptor(application, Thread.getDefaultUncaughtExceptionHandler()));
        // The upload runs on its own thread named CrashUpload, so init returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> crashFiles = FileMgr.getCrashFiles(application);
                if (!crashFiles.isEmpty()) {
                    UploadMgr.execute(application, crashFiles);
                }
            }
        }, "CrashUpload").start();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (PrefsMgr.isOpenCrashLog(context)) {
            // The file is written on the crashing thread itself. An IOException is only logged, so
            // the hand-off to the previous handler below still happens.
            try (FileOutputStream out = new FileOutputStream(FileMgr.createCrashFile(context))) {
                out.write(Utils.getStackTraceInfo(throwable).getBytes(Charset.forName("UTF-8")));
            } catch (IOException e) {
                Log.e(TAG, "crash file not written", e);
            }
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
