/*
 * Stand-in for the log service SDK (com.aliyun.sls.android.sdk), which no registry here serves:
 * a small working replacement with only the members this app calls.
 */
package com.aliyun.sls.android.sdk;

/**
 * Connection settings of a LOGClient: its timeouts and retries. Concurrency, caching and network
 * policy have no effect here (posts go out at once on any network).
 */
public class ClientConfiguration {

    public enum NetworkPolicy {
        WWAN_OR_WIFI,
        WIFI_ONLY
    }

    int connectionTimeout = 15 * 1000;
    int socketTimeout = 15 * 1000;
    int maxErrorRetry = 2;

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setMaxConcurrentRequest(int maxConcurrentRequest) {
    }

    /**
     * How often a post that failed to reach the server is tried again.
     */
    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    public void setCachable(Boolean cachable) {
    }

    public void setConnectType(NetworkPolicy connectType) {
    }
}
