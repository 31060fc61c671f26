package com.zalrevio.core.http;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.request.PostRequest;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Response;

/**
 * Blocking HTTP calls of the older plugins, on the app's one OkHttp client.
 */
public class OkHttpUtil {

    public static Response get(String url) throws IOException {
        return OkGo.<String>get(url).execute();
    }

    /**
     * A form POST of params (values as text) with the given headers; either map may be null.
     */
    public static Response post(String url, Map<?, ?> params, Map<?, ?> headers) throws IOException {
        PostRequest<String> request = OkGo.post(url);
        if (params != null) {
            for (Map.Entry<?, ?> param : params.entrySet()) {
                request.params(String.valueOf(param.getKey()), String.valueOf(param.getValue()));
            }
        }
        if (headers != null) {
            HttpHeaders httpHeaders = new HttpHeaders();
            for (Map.Entry<?, ?> header : headers.entrySet()) {
                httpHeaders.put(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
            request.headers(httpHeaders);
        }
        return request.execute();
    }

    public static Response postString(String url, String contentType, String body) throws IOException {
        return OkGo.<String>post(url).upString(body, MediaType.parse(contentType)).execute();
    }
}
