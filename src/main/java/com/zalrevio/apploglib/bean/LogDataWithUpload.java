/*
 * Log entry that carries a WebSocket callback context; its text form is always the fixed class
 * label, whatever context it holds.
 */
package com.zalrevio.apploglib.bean;

import com.zalrevio.websocketlib.plugin.callback.WebSocketCallbackContext;

public class LogDataWithUpload implements LogData {

    /**
     * Null until the setter runs; nothing here reads it.
     */
    private WebSocketCallbackContext callbackContext;

    public WebSocketCallbackContext getCallbackContext() {
        return callbackContext;
    }

    public void setCallbackContext(WebSocketCallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    @Override
    public String dataToString() {
        return "LogDataWithUpload";
    }
}
