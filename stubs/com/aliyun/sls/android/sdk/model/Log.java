/*
 * Stand-in for the log service SDK (com.aliyun.sls.android.sdk), which no registry here serves:
 * a small working replacement with only the members this app calls.
 */
package com.aliyun.sls.android.sdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One log line: its time in seconds and its key/value contents.
 */
public class Log {
    private final Map<String, String> content = new LinkedHashMap<>();
    private long time = System.currentTimeMillis() / 1000;

    public void PutContent(String key, String value) {
        content.put(key, value == null ? "" : value);
    }

    public void PutTime(long time) {
        this.time = time;
    }

    public Map<String, String> GetContent() {
        return content;
    }

    public long GetTime() {
        return time;
    }
}
