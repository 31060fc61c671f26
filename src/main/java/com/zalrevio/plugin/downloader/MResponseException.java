package com.zalrevio.plugin.downloader;

import com.zalrevio.core.base.CallbackWrapper;

import org.json.JSONObject;

/**
 * A data document whose code says it failed; its code and message go back to the page.
 */
public class MResponseException extends Exception {
    private final int code;

    public MResponseException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * {errCode, errMsg}.
     */
    public JSONObject toJson() {
        return CallbackWrapper.errorJSON(code, getMessage());
    }
}
