/*
 * Stand-in for the log service SDK (com.aliyun.sls.android.sdk), which no registry here serves:
 * a small working replacement with only the members this app calls.
 */
package com.aliyun.sls.android.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Log lines posted together under one topic and source.
 */
public class LogGroup {
    private final String topic;
    private final String source;
    private final List<Log> logs = new ArrayList<>();

    public LogGroup(String topic, String source) {
        this.topic = topic;
        this.source = source;
    }

    public void PutLog(Log log) {
        logs.add(log);
    }

    /**
     * The service's JSON form: {"__topic__", "__source__", "__logs__": [{"__time__", key: value}]}.
     */
    public String LogGroupToJsonString() {
        try {
            JSONArray array = new JSONArray();
            for (Log log : logs) {
                JSONObject line = new JSONObject();
                line.put("__time__", String.valueOf(log.GetTime()));
                for (Map.Entry<String, String> entry : log.GetContent().entrySet()) {
                    line.put(entry.getKey(), entry.getValue());
                }
                array.put(line);
            }
            return new JSONObject().put("__topic__", topic).put("__source__", source)
                    .put("__logs__", array).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
