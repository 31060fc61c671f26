package com.zalrevio.core.http;

import com.lzy.okgo.OkGo;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Response;

/**
 * Blocking HTTP calls of the older plugins, on the app's one OkHttp client.
 */
public class OkHttpUtil {

    public static Response postString(String url, String contentType, String body) throws IOException {
        return OkGo.<String>post(url).upString(body, MediaType.parse(contentType)).execute();
    }
}
