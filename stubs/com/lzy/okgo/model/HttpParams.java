/*
 * Stand-in for the OkGo HTTP library (com.lzy.okgo): request parameters and media types.
 */
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

import okhttp3.MediaType;

/**
 * Query or form parameters in insertion order.
 */
public class HttpParams {
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=utf-8");

    public final LinkedHashMap<String, String> urlParamsMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            urlParamsMap.put(key, value);
        }
    }
}
