/*
 * Uploads files to an OSS bucket using temporary STS credentials. execute takes the credential
 * data cached in preferences, or fetches it from a signed HTTP endpoint when the cache is empty or
 * past its expiration. It then passes the data to uploadOss, which puts each file under the
 * configured path and deletes each file that uploads. requestOssInfo writes a successful reply
 * back to preferences, so later calls reuse it until it expires. The network calls are
 * synchronous, so callers must run off the main thread.
 */
package com.zalrevio.fastlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.lzy.okgo.OkGo;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.fastlib.bean.OSSInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;

@SuppressWarnings("unused")
public class UploadMgr {
    private static final String TAG = "UploadMgr";
    private static final Charset ENCODING = Charset.forName("UTF-8");
    private static final String ENCRYPT_KEY = "YOUR_SIGNING_KEY";
    private static final String MAC_NAME = "HmacSHA1";
    /**
     * Parses expiration strings written in UTC with a literal trailing Z; this one formatter
     * instance is shared static state across all calls.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.CHINA) {
        {
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    };

    public static void execute(final Context context, final File file) {
        execute(context, Collections.singletonList(file));
    }

    public static void execute(final Context context, final List<File> files) {
        SharedPreferences prefs = PrefsMgr.get(context);
        String json = prefs.getString(PrefsMgr.OSS_INFO, "");

        OSSInfo.DataBean data;
        if (TextUtils.isEmpty(json)) data = requestOssInfo(context);
        else data = Utils.fromJson(json, OSSInfo.DataBean.class);

        // Credentials whose expiration has passed trigger a fresh fetch. An unparsable date keeps
        // the cached data as it is. Data without credentials falls through to uploadOss, which
        // then returns without uploading anything.
        if (data != null) {
            OSSInfo.DataBean.CredentialsBean credentials = data.getCredentials();
            if (credentials != null) {
                try {
                    Date expiration = DATE_FORMAT.parse(credentials.getExpiration());
                    if (new Date().after(expiration)) {
                        data = requestOssInfo(context);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // data is null here when the fetch failed or returned no usable reply; uploadOss only logs
        // in that case.
        uploadOss(context, data, files);
    }

    private static OSSInfo.DataBean requestOssInfo(Context context) {
        SharedPreferences prefs = PrefsMgr.get(context);
        String appCode = prefs.getString(PrefsMgr.APP_CODE, "");
        String productCode = prefs.getString(PrefsMgr.PRODUCT_CODE, "");
        // Whole seconds, e.g. 1700000000123 ms becomes 1700000000.
        long timestamp = System.currentTimeMillis() / 1000;

        // The signature below covers this exact string, so the field order and formatting here
        // define what gets signed.
        String sortParams = String.format(Locale.ENGLISH, "app_code=%s&product_code=%s&timestamp=%s",
                appCode, productCode, timestamp);

        try {
            Mac mac = Mac.getInstance(MAC_NAME);
            mac.init(new SecretKeySpec(ENCRYPT_KEY.getBytes(ENCODING), MAC_NAME));
            byte[] result = mac.doFinal(sortParams.getBytes(ENCODING));
            if (result != null) {
                Formatter formatter = new Formatter();
                // "%02x" writes each byte as two lowercase hex digits, so the 20-byte HmacSHA1
                // result becomes 40 characters. If getInstance or init throws, the query is sent
                // without a signature parameter.
                for (byte b : result) formatter.format("%02x", b);
                sortParams += "&signature=" + formatter.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        try {
            // The query is appended straight onto the URL from the string resource, so that
            // resource must end with whatever separator the query needs; execute blocks until the
            // response arrives.
            Response response = OkGo.<String>get(ResFinder.string(context, "oss_info_url") + sortParams).execute();
            if (response.isSuccessful() && response.body() != null) {
                OSSInfo ossInfo = Utils.fromJson(response.body().string(), OSSInfo.class);
                // Only a reply with its result flag set is cached and returned; every other path
                // ends in return null and leaves the earlier cached value in place.
                if (ossInfo.isResult()) {
                    OSSInfo.DataBean data = ossInfo.getData();
                    PrefsMgr.get(context).edit()
                            .putString(PrefsMgr.OSS_INFO, Utils.toJson(data)).apply();
                    return data;
                } else Log.e(TAG, "requestOssInfo: " + ossInfo.getMsg());
            } else {
                Log.e(TAG, "requestOssInfo: " + response.toString());
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void uploadOss(Context context,
                                  OSSInfo.DataBean data, List<File> files) {
        if (data == null || data.getCredentials() == null) {
            Log.e(TAG, "uploadOss: data is null");
            return;
        }
        OSSInfo.DataBean.CredentialsBean credentials = data.getCredentials();
        // A new client is built on every call from the STS key id, secret and security token, and
        // is not reused between uploads.
        OSSClient client = new OSSClient(context, data.getEndpoint(),
                new OSSStsTokenCredentialProvider(credentials.getAccessKeyId(),
                        credentials.getAccessKeySecret(), credentials.getSecurityToken()), new ClientConfiguration() {
            {
                setConnectionTimeout(30000);
                setSocketTimeout(30000);
                setMaxConcurrentRequest(10);
                setMaxErrorRetry(2);
            }
        });

        for (File file : files) {
            // The object key is the data path, a slash and the bare file name, so two files with
            // the same name map to the same key.
            PutObjectRequest request = new PutObjectRequest(data.getBucket(), data.getPath() + "/" + file.getName(), file.getPath());
            try {
                client.putObject(request);
                // A file is deleted only after putObject returns normally. On a client or service
                // exception the file stays on disk and the loop moves on to the next one.
                boolean r = file.delete();
                Log.d(TAG, "uploadOss: " + file.getName() + (r ? "已删除" : "删除失败"));
            } catch (ClientException e) {
                e.printStackTrace();
            } catch (ServiceException e) {
                e.printStackTrace();
            }
        }

    }

}
