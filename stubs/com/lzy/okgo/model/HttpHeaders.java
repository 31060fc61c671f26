/*
 * Stand-in for the OkGo HTTP library (com.lzy.okgo): request headers, plus the user agent that
 * every request sends.
 */
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

/**
 * Header names and values in insertion order.
 */
public class HttpHeaders {
    private static String userAgent;

    public final LinkedHashMap<String, String> headersMap = new LinkedHashMap<>();

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public void put(String key, String value) {
        if (key != null && value != null) {
            headersMap.put(key, value);
        }
    }
}
