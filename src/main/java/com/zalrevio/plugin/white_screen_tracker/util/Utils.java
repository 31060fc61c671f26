/*
 * Supplies the white-screen tracker with the current network type, the tenant code, an upload
 * config and a log client. getSLSConfig reuses the config stored through SLSConfigDao while
 * expiresAfter finds its expiration still ahead. Otherwise it fetches new JSON from the
 * sls_config_url resource and stores the result. getLOGClient then turns a config into a LOGClient
 * with STS credentials. getSLSConfig makes its request on the calling thread.
 */
package com.zalrevio.plugin.white_screen_tracker.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider;
import com.lzy.okgo.OkGo;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.white_screen_tracker.db.SLSConfigDao;
import com.zalrevio.plugin.white_screen_tracker.entity.SLSConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Response;
import timber.log.Timber;

/**
 * The tracker's helpers: network type, tenant, upload config and log client.
 */
public class Utils {

    /**
     * "wifi", the mobile network's subtype (such as "lte", else "mobile"), or "none" when offline.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like no active network, giving "none".
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        String subtype = info.getSubtypeName();
        // Lowercasing with an English locale keeps the result the same on every device locale, so
        // "LTE" gives "lte". An empty subtype gives "mobile".
        return StrUtils.isEmpty(subtype) ? "mobile" : subtype.toLowerCase(Locale.ENGLISH);
    }

    /**
     * The string resource tenant_code, or "" when the app has none.
     */
    public static String getTenantCode(Context context) {
        return ResFinder.string(context, "tenant_code");
    }

    /**
     * The stored config while its expiration is ahead; else a new one from the address in the
     * string resource sls_config_url, stored for next time. Null when none can be had.
     */
    public static SLSConfig getSLSConfig(Context context, SLSConfigDao dao) {
        // A stored row is reused only when its expiration parses and is later than now; otherwise
        // a new config is fetched.
        SLSConfig stored = dao.getSLSConfig();
        if (stored != null && expiresAfter(stored.getExpiration(), System.currentTimeMillis())) {
            return stored;
        }
        String url = ResFinder.string(context, "sls_config_url");
        // Without the resource, no request is made and the method returns null.
        if (StrUtils.isEmpty(url)) {
            return null;
        }
        // execute() is synchronous, so the request blocks whichever thread calls this method.
        try (Response response = OkGo.get(url).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            // Only a non-null parse result is stored, so a body that yields null leaves the old
            // row in place.
            SLSConfig config = GsonInit.fromJson(response.body().string(), SLSConfig.class);
            if (config != null) {
                dao.insert(config);
            }
            return config;
        } catch (Exception e) {
            // Any failure in the request or the parsing is logged and gives null, the same as
            // having no config.
            Timber.e(e);
            return null;
        }
    }

    private static boolean expiresAfter(String expiration, long now) {
        // A new formatter is built on each call, so concurrent callers share no SimpleDateFormat
        // state.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Only text of the form yyyy-MM-ddTHH:mm:ssZ parses. Null or any other form returns
            // false and so counts as expired.
            return expiration != null && format.parse(expiration).getTime() > now;
        } catch (ParseException e) {
            return false;
        }
    }

    public static LOGClient getLOGClient(Context context, SLSConfig config) {
        ClientConfiguration conf = new ClientConfiguration();
        // Connect and socket timeouts are 15000 ms each, and a failed request is retried at most
        // twice.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxErrorRetry(2);
        StsTokenCredentialProvider credentials = new StsTokenCredentialProvider(config.getAccessKeyId(),
                config.getAccessKeySecret(), config.getSecurityToken());
        // The client keeps the application context, not the context passed in.
        return new LOGClient(context.getApplicationContext(), config.getEndpoint(), credentials, conf);
    }
}
