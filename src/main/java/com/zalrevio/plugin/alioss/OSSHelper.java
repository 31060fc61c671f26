/*
 * Static helpers that move single objects between an OSS bucket and local files through OSSClient
 * instances. getOSSClient keeps one client per endpoint in a static pool and gives it a fresh
 * credential provider on every call. That provider prefers an STS token passed in the options and
 * otherwise fetches one from an auth URL over HTTP. The transfer and head methods take such a
 * client, run on the calling thread and throw SDK or I/O failures to the caller. Downloads create
 * the parent folder first and copy the response body into the local file in 4096-byte chunks.
 */
package com.zalrevio.plugin.alioss;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.Range;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Response;

import org.json.JSONObject;

import timber.log.Timber;

public class OSSHelper {

    /**
     * Endpoint strings are held as weak keys, so a cached client can be dropped after garbage
     * collection once nothing else references its key string; getOSSClient then builds a new one.
     * Only getOSSClient reads or writes this map, and that method is synchronized on the class.
     */
    private static final Map<String, OSSClient> OSS_CLIENT_POOL = new WeakHashMap<>();

    /**
     * 获取 {@link OSSClient} 实例
     *
     * @param context  上下文
     * @param endPoint OSS 服务域名
     * @param authUrl  鉴权服务接口地址
     * @param options  OSS 操作选项
     * @return oss 实例
     */
    public static synchronized OSSClient getOSSClient(Context context, String endPoint, String authUrl, OSSOptionsInfo options) {
        //通过Federation的客户端获取
        OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
            // Used by the client whenever it needs credentials. An STS token in the options wins;
            // otherwise a GET to authUrl, sent with the option headers, must return JSON with
            // AccessKeyId, AccessKeySecret, SecurityToken and Expiration. A missing URL, an
            // unsuccessful response, a missing body, a missing key or any exception all yield
            // null.
            @Override
            public OSSFederationToken getFederationToken() {
                if (options != null) {
                    OSSFederationToken federationToken = options.getOSSFederationToken();
                    if (federationToken != null) {
                        return federationToken;
                    }
                }
                if (null == authUrl) {
                    Timber.e("federationAuthUrl is null");
                    return null;
                }

                try {
                    HttpHeaders headers = new HttpHeaders();
                    if (options != null) {
                        Map<String, String> headerFields = options.getHttpHeaderFields();
                        // getHttpHeaderFields returns an empty map when no headers were given, so
                        // this loop needs no null check.
                        for (Map.Entry<String, String> entry : headerFields.entrySet()) {
                            headers.put(entry.getKey(), entry.getValue());
                        }
                    }
                    // execute() sends the request synchronously, so the token is ready before this
                    // method returns.
                    Response response = OkGo.<String>get(authUrl)
                            .headers(headers).execute();
                    if (!response.isSuccessful() || null == response.body()) {
                        // Closing here releases the connection on the early-return path.
                        response.close();
                        return null;
                    }
                    // getString throws JSONException when a key is absent, and the catch below
                    // turns that into a null token.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    return new OSSFederationToken(
                            jsonObject.getString("AccessKeyId"),
                            jsonObject.getString("AccessKeySecret"),
                            jsonObject.getString("SecurityToken"),
                            jsonObject.getString("Expiration"));
                } catch (Exception e) {
                    Timber.e(e);
                }
                return null;
            }
        };

        // Lookup and insert happen under the class lock, so two threads asking for the same
        // endpoint share one client.
        OSSClient ossClient = OSS_CLIENT_POOL.get(endPoint);
        if (null == ossClient) {
            // Anonymous subclass with an instance initializer; 60 * 1000 ms gives 60-second
            // connect and socket timeouts.
            ClientConfiguration conf = new ClientConfiguration() {{
                setConnectionTimeout(60 * 1000);
                setSocketTimeout(60 * 1000);
                setMaxConcurrentRequest(10);//最大并发请求数
                setMaxErrorRetry(1);//失败后最大重试次数
            }};

            // Later calls for the same endpoint reuse this client but replace its provider with
            // one built from their own options and authUrl.
            ossClient = new OSSClient(context, endPoint, credentialProvider, conf);

            OSS_CLIENT_POOL.put(endPoint, ossClient);

            Timber.d("new oss client with %s", endPoint);
        }

        //每次都刷新 credentialProvider
        ossClient.updateCredentialProvider(credentialProvider);

        return ossClient;
    }

    /**
     * 上传单个文件
     *
     * @param client 云存储空间客户端
     * @param object OSS 存储对象
     */
    public static void upload(OSSClient client, OSSObjectBatchInfo.OSSObject object) throws Exception {
        // The whole local file goes in one PutObject request; putObject throws on failure, so the
        // log below only runs after success.
        PutObjectRequest request = new PutObjectRequest(object.getBucket(),
                object.getObjectKey(), object.getObjectLocalPath());
        PutObjectResult result = client.putObject(request);
        //获取上传的ETag
        Timber.d("upload -----> uploadFilePath: %s, statusCode: %s, eTag: %s",
                object.getObjectLocalPath(), result.getStatusCode(), result.getETag());
    }

    /**
     * 下载单个文件
     *
     * @param client 云存储空间客户端
     * @param object OSS 存储对象
     */
    public static void download(OSSClient client, OSSObjectBatchInfo.OSSObject object) throws Exception {
        // getObjectLocalPath returns an absolute path resolved through FileManager.
        File downloadFile = new File(object.getObjectLocalPath());
        IOUtils.createFolder(downloadFile.getParent());
        GetObjectRequest get = new GetObjectRequest(object.getBucket(), object.getObjectKey());
        GetObjectResult getResult = client.getObject(get);
        Timber.d("download -----> statusCode: %s", getResult.getStatusCode());

        //获取文件流
        InputStream inputStream = getResult.getObjectContent();
        FileOutputStream fos = null;
        try {
            int len;
            // Opened without append, so an existing file is overwritten from its first byte.
            fos = new FileOutputStream(downloadFile);
            byte[] buffer = new byte[4096];
            while ((len = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            Timber.d("download -----> downloadFilePath: %s", object.getObjectLocalPath());
        } finally {
            // Both streams are closed even when reading or writing throws, and the exception still
            // reaches the caller.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * 断点上传单个文件
     *
     * @param context  上下文
     * @param client   云存储空间客户端
     * @param object   OSS 存储对象
     * @param callback 进度回调
     */
    @SuppressWarnings("unchecked")
    public static void resumeUpload(Context context, OSSClient client, OSSObjectInfo object, OSSProgressCallback<?> callback) throws Exception {
        // Checkpoint records are kept in the app's private files directory, so they persist
        // between calls for the same object.
        File recordDirectory = new File(context.getFilesDir(), "oss_record");
        // 要保证目录存在，如果不存在则主动创建
        IOUtils.createFolder(recordDirectory);
        // 创建断点上传请求，参数中给出断点记录文件的保存位置，需是一个文件夹的绝对路径
        ResumableUploadRequest request = new ResumableUploadRequest(
                object.getBucket(), object.getObjectKey(),
                object.getObjectLocalPath(), recordDirectory.getAbsolutePath());
        // 设置上传过程回调
        request.setProgressCallback((OSSProgressCallback) callback);
        // 同步调用
        ResumableUploadResult result = client.resumableUpload(request);
        Timber.d("resumeUpload -----> uploadFilePath: %s, statusCode: %s, eTag: %s",
                object.getObjectLocalPath(), result.getStatusCode(), result.getETag());
    }

    /**
     * 断点下载单个文件
     *
     * @param client   云存储空间客户端
     * @param object   OSS 存储对象
     * @param callback 进度回调
     */
    @SuppressWarnings("unchecked")
    public static void resumeDownload(OSSClient client, OSSObjectInfo object, OSSProgressCallback<?> callback) throws Exception {
        // Unlike download, this can continue a partial file instead of replacing it.
        File downloadFile = new File(object.getObjectLocalPath());
        IOUtils.createFolder(downloadFile.getParent());
        // By default the whole object is requested: start 0 and end -1.
        long startPosition = 0;
        long downloadLength = -1;
        // With checkpointing on, the bytes already on disk set the start and at most
        // getDownloadLength bytes are asked for after them; with it off, the file is rewritten
        // from byte 0.
        if (object.isEnableCheckPoint()) {
            // A missing path, or one that is a directory, counts as nothing downloaded yet.
            if (downloadFile.exists() && downloadFile.isFile()) {
                startPosition = downloadFile.length();
            }
            // Example: 1000 bytes on disk, download length 500 and total 3000 give the range 1000
            // to 1499 (the end is inclusive). With a total of 1200 the end would pass the last
            // byte, so -1 is used and reading goes to the object end.
            long endPosition = startPosition + object.getDownloadLength() - 1;
            // 超出文件总长度时不限制结束位置
            if (endPosition < object.getTotalLength()) {
                downloadLength = endPosition;
            } else {
                downloadLength = -1;
            }
        }
        Range range = new Range(startPosition, downloadLength);
        Timber.d("resumeDownload -----> range: %s", range.toString());
        GetObjectRequest get = new GetObjectRequest(object.getBucket(), object.getObjectKey());
        get.setRange(range);
        // 进度需加上已下载的部分
        long offset = startPosition;
        // offset is a final copy for the lambda. Adding it makes progress count the whole file:
        // 1000 bytes already on disk plus 200 received report 1200.
        get.setProgressListener((request, currentSize, totalSize) ->
                callback.onProgress(null, currentSize + offset, totalSize + offset));
        GetObjectResult getResult = client.getObject(get);
        Timber.d("resumeDownload -----> statusCode: %s", getResult.getStatusCode());

        //获取文件流
        InputStream inputStream = getResult.getObjectContent();
        FileOutputStream fos = null;
        try {
            int len;
            // Append mode follows the checkpoint flag, so the fetched range continues the existing
            // bytes, while a full download replaces the file.
            fos = new FileOutputStream(downloadFile, object.isEnableCheckPoint());
            byte[] buffer = new byte[4096];
            while ((len = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            Timber.d("resumeDownload -----> downloadFilePath: %s", object.getObjectLocalPath());
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Sends a HEAD request and returns the object's raw response metadata as JSON; no local file
     * is read or written.
     */
    public static JSONObject head(OSSClient client, OSSObjectInfo object) throws Exception {
        HeadObjectResult getResult = client.headObject(new HeadObjectRequest(object.getBucket(), object.getObjectKey()));
        Timber.d("head -----> statusCode: %s", getResult.getStatusCode());
        Map<String, Object> rawMetadata = getResult.getMetadata().getRawMetadata();
        return new JSONObject(rawMetadata);
    }
}
