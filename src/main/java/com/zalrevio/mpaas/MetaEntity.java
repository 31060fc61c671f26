package com.zalrevio.mpaas;

import com.google.gson.internal.LinkedTreeMap;

/**
 * A meta document: code 0 for success, its message, the parameters it was made for and its data
 * (which names its publish_time and tenant_id).
 */
public class MetaEntity {
    private int code;
    private String msg;
    private LinkedTreeMap<String, String> params;
    private LinkedTreeMap<String, Object> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public LinkedTreeMap<String, String> getParams() {
        if (params == null) {
            params = new LinkedTreeMap<>();
        }
        return params;
    }

    public LinkedTreeMap<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "MetaEntity{code=" + code + ", msg=" + msg + ", params=" + params + ", data=" + data + "}";
    }
}
