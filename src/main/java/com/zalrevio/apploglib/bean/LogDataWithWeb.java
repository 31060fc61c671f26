package com.zalrevio.apploglib.bean;

import com.zalrevio.websocketlib.plugin.callback.WebSocketCallbackContext;

/**
 * A line the page writes, with the call to answer once it is stored.
 */
public class LogDataWithWeb implements LogData {
    private String data;
    private WebSocketCallbackContext callbackContext;

    public void setData(String data) {
        this.data = data;
    }

    public WebSocketCallbackContext getCallbackContext() {
        return callbackContext;
    }

    public void setCallbackContext(WebSocketCallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    @Override
    public String dataToString() {
        return data;
    }
}
