/*
 * Carries one request's callback id and turns each PluginResult into a BridgeMessage sent through
 * WebSocketSender. The first result whose keep flag is false finishes the context, and any later
 * result is dropped; results sent with keep set can repeat until then. The success and error
 * overloads only wrap their argument in an OK or ERROR PluginResult.
 */
package com.zalrevio.websocketlib.plugin.callback;

import com.zalrevio.websocketlib.core.WebSocketSender;
import com.zalrevio.websocketlib.proto.Message;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {

    private String callbackId;
    private boolean finished;

    public CallbackContext(String callbackId) {
        this.callbackId = callbackId;
    }

    public boolean isFinished() {
        return finished;
    }

    public String getCallbackId() {
        return callbackId;
    }

    /**
     * Sends the result over the WebSocket; ignored once a non-keep result has been sent.
     *
     * @param pluginResult      The result to send.
     */
    public void sendPluginResult(PluginResult pluginResult) {
        // The finished flag is checked and set together under the lock, so two threads cannot both
        // send a final result; the send itself runs outside the lock.
        synchronized (this) {
            if (finished) {
                return;
            } else {
                finished = !pluginResult.getKeepCallback();
            }
        }

        Message.BridgeMessage.Builder builder = Message.BridgeMessage.newBuilder();
        builder.setCallbackId(callbackId)
                .setIsKeep(pluginResult.getKeepCallback()?1:0);

        // Only Status.OK maps to status 1 and the success field; every other status, such as
        // INVALID_ACTION or JSON_EXCEPTION, goes out as status 0 with its message in the fail
        // field.
        if (pluginResult.getStatus() == PluginResult.Status.OK.ordinal()) {
            builder.setStatus(1);
            builder.setCallbackSuccess(pluginResult.getMessage());
        } else {
            builder.setStatus(0);
            builder.setCallbackFail(pluginResult.getMessage());
        }

        WebSocketSender.send(builder.build());

    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(byte[] message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(int message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void error(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public void error(int code) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, code));
    }

}
