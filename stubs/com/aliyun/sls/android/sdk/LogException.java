/*
 * Stand-in for the log service SDK (com.aliyun.sls.android.sdk), which no registry here serves:
 * a small working replacement with only the members this app calls.
 */
package com.aliyun.sls.android.sdk;

/**
 * A failed post. The service's own answer (HTTP status, error code) is a LogException with
 * responseCode set; the exception getResult() throws carries it, or the network error, as its cause.
 */
public class LogException extends Exception {
    public int responseCode;
    private final String errorCode;

    public LogException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "LogException{responseCode=" + responseCode + ", errorCode=" + errorCode + ", message=" + getMessage() + "}";
    }
}
