package com.zalrevio.mpaas;

import com.google.gson.internal.LinkedTreeMap;

/**
 * getMeta's config: the meta service's address, the parameters that name the meta and how long
 * to wait for the service, in ms (0 or less: the meta is fetched and saved, and the page gets no
 * answer).
 */
public class MetaConfig {
    private String url;
    private LinkedTreeMap<String, String> params;
    private int timeout;

    public String getUrl() {
        return url;
    }

    public LinkedTreeMap<String, String> getParams() {
        if (params == null) {
            params = new LinkedTreeMap<>();
        }
        return params;
    }

    public int getTimeout() {
        return timeout;
    }
}
