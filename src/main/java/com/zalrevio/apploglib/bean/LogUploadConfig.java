/*
 * Holds the six settings an upload needs and exposes them through getters only. checkArgs is the
 * check to run before use, and it tests them in a fixed order.
 */
package com.zalrevio.apploglib.bean;

import android.text.TextUtils;

/**
 * Where uploadLog posts to and with which credentials; read from the page's config JSON.
 */
public class LogUploadConfig {
    private String endpoint;
    private String project;
    private String logStore;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;

    public String getEndpoint() {
        return endpoint;
    }

    public String getProject() {
        return project;
    }

    public String getLogStore() {
        return logStore;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    /**
     * Names the first missing setting, or "" when all are set.
     */
    public String checkArgs() {
        // Pairs each setting's label with its value. When several are empty, this order decides
        // which one gets reported.
        String[][] args = {
                {"endpoint", endpoint},
                {"project", project},
                {"logStore", logStore},
                {"accessKeyId", accessKeyId},
                {"accessKeySecret", accessKeySecret},
                {"securityToken", securityToken}
        };
        for (String[] arg : args) {
            // TextUtils.isEmpty treats null and "" alike, so an unset field and an empty string
            // both fail.
            if (TextUtils.isEmpty(arg[1])) {
                return arg[0] + "不能为空";
            }
        }
        // Callers can test the result with isEmpty to know that every setting is present.
        return "";
    }
}
