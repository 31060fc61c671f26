/*
 * Stand-in for the log service SDK (com.aliyun.sls.android.sdk), which no registry here serves:
 * a small working replacement with only the members this app calls.
 */
package com.aliyun.sls.android.sdk;

import android.content.Context;

import com.aliyun.sls.android.sdk.core.AsyncTask;
import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts log groups as JSON to {endpoint}/logstores/{logStore}/shards/lb, naming the project and
 * the credentials in headers.
 */
public class LOGClient {
    private static final MediaType JSON = MediaType.parse("application/json");

    private final String endpoint;
    private final StsTokenCredentialProvider credentials;
    private final ClientConfiguration conf;
    private final OkHttpClient client;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public LOGClient(Context context, String endpoint, StsTokenCredentialProvider credentials, ClientConfiguration conf) {
        this.endpoint = endpoint.contains("://") ? endpoint : "http://" + endpoint;
        this.credentials = credentials;
        this.conf = conf;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(conf.connectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(conf.socketTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    public AsyncTask<PostLogResult> asyncPostLog(PostLogRequest request,
                                                CompletedCallback<PostLogRequest, PostLogResult> callback) {
        return new AsyncTask<>(EXECUTOR.submit(() -> {
            try {
                PostLogResult result = post(request);
                if (callback != null) callback.onSuccess(request, result);
                return result;
            } catch (LogException e) {
                if (callback != null) callback.onFailure(request, e);
                throw e;
            }
        }));
    }

    private PostLogResult post(PostLogRequest request) throws LogException {
        // This stub sends the key id and token as plain headers and never uses the secret, whereas
        // the log service's API requires each request to carry an Authorization header signed with
        // the access key secret.
        Request.Builder http = new Request.Builder()
                .url(endpoint + "/logstores/" + request.mLogStoreName + "/shards/lb")
                .header("x-log-apiversion", "0.6.0")
                .header("x-log-project", request.mProject)
                .header("x-acs-accesskeyid", credentials.getAccessKeyId())
                .header("x-acs-security-token", credentials.getSecurityToken())
                .post(RequestBody.create(JSON, request.mLogGroup.LogGroupToJsonString()));
        IOException failure = null;
        for (int attempt = 0; attempt <= conf.maxErrorRetry; attempt++) {
            try (Response response = client.newCall(http.build()).execute()) {
                if (response.isSuccessful()) {
                    return new PostLogResult(response.code());
                }
                throw serviceError(response);
            } catch (IOException e) {
                failure = e;
            }
        }
        throw new LogException("ClientError", String.valueOf(failure), failure);
    }

    /**
     * The service's error: its JSON {errorCode, errorMessage} when it sent one, else the HTTP
     * status, wrapped as the cause.
     */
    private static LogException serviceError(Response response) {
        String errorCode = response.message();
        String message = "HTTP " + response.code();
        try {
            JSONObject body = new JSONObject(response.body().string());
            errorCode = body.optString("errorCode", errorCode);
            message = body.optString("errorMessage", message);
        } catch (Exception ignored) {
            // not JSON: the HTTP status speaks for itself
        }
        LogException cause = new LogException(errorCode, message, null);
        cause.responseCode = response.code();
        return new LogException(errorCode, message, cause);
    }
}
