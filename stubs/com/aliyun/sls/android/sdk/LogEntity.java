/*
 * Stand-in for the log service SDK (com.aliyun.sls.android.sdk), which no registry here serves:
 * a small working replacement with only the members this app calls.
 */
package com.aliyun.sls.android.sdk;

/**
 * One stored log record.
 */
public class LogEntity {
    private String source;
    private String content;
    private long timestamp;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
