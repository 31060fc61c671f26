/*
 * Wraps a CallbackContext for WebSocketPlugin subclasses, adding a keep flag that every success
 * and error overload copies onto its PluginResult, plus error helpers that send a JSON object of
 * errCode and errMsg. The wrapped context decides finishing, so once a non-keep result has gone
 * out, further calls here send nothing. The public plugin, action and params fields keep the
 * request that created this wrapper, so code that answers later, from another thread, still has
 * them.
 */
package com.zalrevio.websocketlib.plugin.callback;

import com.zalrevio.websocketlib.plugin.BasePlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketCallbackContext {

    /**
     * Values written to errCode by error(int, String) and its shortcuts: defError sends -1,
     * paramsError 1001, netTimeout 2102 and cancel 999.
     */
    public static final int OTHER_ERROR_CODE = -1;
    public static final int PARAMS_ERROR_CODE = 1001;
    public static final int PERMISSION_DENIED_CODE = 1100;
    public static final int PERMISSION_CANCEL_CODE = 1101;
    public static final int CANCEL_CODE = 999;
    public static final int NET_TIMEOUT_CODE = 2102;

    public BasePlugin plugin;
    public String action;
    public JSONArray params;
    public CallbackContext callbackContext;
    /**
     * Copied onto each result sent afterwards; false until keep(true) is called, so by default the
     * first result sent closes the callback.
     */
    private boolean keepCallback;

    public WebSocketCallbackContext(BasePlugin plugin, String action, JSONArray params, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.action = action;
        this.params = params;
        this.callbackContext = callbackContext;
    }

    public boolean isFinished() {
        return callbackContext.isFinished();
    }

    public String getCallbackId() {
        return callbackContext.getCallbackId();
    }

    public void sendPluginResult(PluginResult pluginResult) {
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Returns this so calls chain, e.g. keep(true).success(x) sends x and leaves the callback open
     * for more; the flag stays set for every later call until keep(false).
     */
    public WebSocketCallbackContext keep(boolean keep) {
        keepCallback = keep;
        return this;
    }

    public void success() {
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void success(String message) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void success(JSONArray message) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void success(JSONObject message) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void success(int message) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void success(float message) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void success(boolean message) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void success(byte[] message) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    /**
     * Builds an array with status first, then args in order, e.g. success(0, "ok", 5) sends
     * [0,"ok",5], and a null args array sends just [status]. A call with no extra args resolves to
     * success(int) instead.
     */
    public void success(int status, Object... args) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(status);
        if (args != null) {
            for (Object o : args) {
                jsonArray.put(o);
            }
        }
        success(jsonArray);
    }

    public void error() {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void error(String message) {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void error(JSONArray message) {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void error(JSONObject message) {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void error(int message) {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void error(float message) {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void error(boolean message) {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void error(byte[] message) {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    /**
     * Sends an object such as {"errCode":1001,"errMsg":msg} through error(JSONObject), so the keep
     * flag still applies.
     */
    public void error(int status, String msg) {
        error(errorJSON(status, msg));
    }

    public void defError(String msg) {
        error(OTHER_ERROR_CODE, msg);
    }

    public void paramsError(String msg) {
        error(PARAMS_ERROR_CODE, msg);
    }

    public void netTimeout(String msg) {
        error(NET_TIMEOUT_CODE, msg);
    }

    /**
     * Sends only the exception's message text, not its type or stack trace.
     */
    public void error(Exception e) {
        error(e.getMessage());
    }

    public void cancel(String msg) {
        error(CANCEL_CODE, msg);
    }

    /**
     * Static so other code can build the same error shape; a JSONException from put is printed and
     * the object is returned as built so far.
     */
    public static JSONObject errorJSON(int status, String msg) {
        JSONObject errmsg = new JSONObject();
        try {
            errmsg.put("errCode", status);
            errmsg.put("errMsg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errmsg;
    }

}
