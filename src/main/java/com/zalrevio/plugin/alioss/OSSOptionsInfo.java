package com.zalrevio.plugin.alioss;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.zalrevio.core.utils.GsonInit;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * OSS 操作选项
 */
public class OSSOptionsInfo {

    /**
     * Filled by Gson; field names must match the JSON keys.
     */
    private Map<String, String> httpHeaderFields;

    private int mode;

    private FederationToken stsParams;

    /**
     * Json 转换成 {@link OSSOptionsInfo}
     *
     * @param jsonObject json
     * @return {@link OSSOptionsInfo}
     */
    public static OSSOptionsInfo withJson(JSONObject jsonObject) {
        // Null input gives defaults: no headers, mode 0 and no STS token.
        if (jsonObject == null) return new OSSOptionsInfo();
        return GsonInit.fromJson(jsonObject, OSSOptionsInfo.class);
    }

    /**
     * 获取 HTTP 请求头
     *
     * @return http headers
     */
    public Map<String, String> getHttpHeaderFields() {
        return httpHeaderFields == null ? new HashMap<>() : httpHeaderFields;
    }

    /**
     * 获取 Interrupt 状态
     *
     * @return mode 为 0 时返回 true
     */
    public boolean isInterrupt() {
        // Also true when mode was never set, since an int field defaults to 0.
        return mode==0;
    }

    /**
     * 获取 {@link OSSFederationToken}
     *
     * @return oss sts 令牌
     */
    public OSSFederationToken getOSSFederationToken() {
        // When present, OSSHelper uses this token ahead of the auth URL. Missing fields pass
        // through as null.
        return stsParams == null
                ? null
                : new OSSFederationToken(
                stsParams.accessKey,
                stsParams.secretKey,
                stsParams.token,
                stsParams.expirationTimeInGMTFormat);
    }

    /**
     * STS 令牌参数
     */
    public static class FederationToken {

        private String accessKey;
        private String secretKey;
        private String token;
        private String expirationTimeInGMTFormat;
    }
}
