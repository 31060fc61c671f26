/*
 * Each newer-plugin call gets one wrapper from BaseCordovaPlugin. Every success and error overload
 * funnels into send, which stamps the current keep flag on the result, logs it through the plugin
 * as a result rather than a request, and only then hands it to Cordova. Error codes become small
 * errCode/errMsg objects.
 */
package com.zalrevio.core.base;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps Cordova's CallbackContext and applies its own keep flag to every result built here. The
 * plugin and action name its results in the plugin log.
 */
public class CallbackWrapper {

    public static final int OTHER_ERROR_CODE = -1;
    public static final int PARAMS_ERROR_CODE = 1001;
    public static final int PERMISSION_DENIED_CODE = 1100;

    public final BaseCordovaPlugin plugin;
    public final String action;
    public final CallbackContext callbackContext;
    /**
     * Starts false, so a result ends the Cordova callback unless keep(true) was called before it.
     */
    private boolean keepCallback;

    public CallbackWrapper(BaseCordovaPlugin plugin, String action, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.action = action;
        this.callbackContext = callbackContext;
    }

    public String getCallbackId() {
        return callbackContext.getCallbackId();
    }

    /**
     * The flag stays in effect for every later result until it is changed.
     */
    public CallbackWrapper keep(boolean keep) {
        keepCallback = keep;
        return this;
    }

    private void send(PluginResult result) {
        // Set before sending so Cordova sees it. With false, this result is the call's last one.
        result.setKeepCallback(keepCallback);
        // Logging comes before sending. Action is null for a wrapper made on state restore, and
        // the logged text is the payload's message form.
        plugin.pluginLog(false, action, result.getMessage(), getCallbackId());
        callbackContext.sendPluginResult(result);
    }

    public void success() {
        send(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(int message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    /**
     * Sends [status, args...]; a bare success(5) resolves to success(int) and sends 5.
     */
    public void success(int status, Object... args) {
        // The status always comes first. success(0, "a", 2) sends [0,"a",2], and success(1,
        // (Object[]) null) sends just [1].
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(status);
        if (args != null) {
            for (Object o : args) {
                jsonArray.put(o);
            }
        }
        success(jsonArray);
    }

    public void error(String message) {
        send(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public void error(JSONObject message) {
        send(new PluginResult(PluginResult.Status.ERROR, message));
    }

    /**
     * Sends {"errCode": status, "errMsg": msg}.
     */
    public void error(int status, String msg) {
        // For example, paramsError("x") arrives here as error(1001, "x") and sends
        // {"errCode":1001,"errMsg":"x"}.
        error(errorJSON(status, msg));
    }

    public void defError(String msg) {
        error(OTHER_ERROR_CODE, msg);
    }

    /**
     * Only the exception message is sent.
     */
    public void defError(Exception e) {
        // An exception with no message passes null, and org.json drops a null value, so errMsg is
        // left out.
        defError(e.getMessage());
    }

    public void paramsError(String msg) {
        error(PARAMS_ERROR_CODE, msg);
    }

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
