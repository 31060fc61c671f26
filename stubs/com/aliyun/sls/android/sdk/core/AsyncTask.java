/*
 * Stand-in for the log service SDK (com.aliyun.sls.android.sdk), which no registry here serves:
 * a small working replacement with only the members this app calls.
 */
package com.aliyun.sls.android.sdk.core;

import com.aliyun.sls.android.sdk.LogException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A post running in the background.
 */
public class AsyncTask<T> {
    private final Future<T> future;

    public AsyncTask(Future<T> future) {
        this.future = future;
    }

    /**
     * Waits for the post; its failure is thrown as the LogException it ended with.
     */
    public T getResult() throws LogException {
        try {
            return future.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof LogException) {
                throw (LogException) e.getCause();
            }
            throw new LogException("ClientError", String.valueOf(e.getCause()), e.getCause());
        } catch (InterruptedException e) {
            throw new LogException("ClientError", "interrupted", e);
        }
    }
}
