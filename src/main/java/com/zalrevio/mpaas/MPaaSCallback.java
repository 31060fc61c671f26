/*
 * Receives downloaded metadata JSON, or a failure code and message.
 */
package com.zalrevio.mpaas;

public interface MPaaSCallback {
    void success(String data);
    void fail(int code, String errorMessage);
}
