/*
 * Adapts Cordova's execute to a subclass hook, so an argument error becomes a parameter-error
 * reply instead of a thrown exception. Subclasses implement onExecute and answer through the
 * success, error and callback helpers, which all send to the CallbackContext they are given. Error
 * bodies come from CallbackWrapper.errorJSON as errCode/errMsg objects.
 */
package com.zalrevio.core;

import android.content.Context;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the older plugins: each call goes to onExecute, and results are sent through the
 * helpers here.
 */
public abstract class MCordovaPlugin extends CordovaPlugin {
    /**
     * This is the runtime subclass's simple name, so each plugin gets its own tag.
     */
    protected final String TAG = getClass().getSimpleName();

    public Context getContext() {
        return cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            return onExecute(action, args, callbackContext);
        } catch (MArgumentException e) {
            // The reply carries errCode 1001 and the exception's message. Returning true tells
            // Cordova the action was handled. A JSONException still propagates to Cordova.
            error(callbackContext, getErrJson(CallbackWrapper.PARAMS_ERROR_CODE, e.getMessage()));
            return true;
        }
    }

    /**
     * Handles one call; false means the action is unknown.
     */
    public abstract boolean onExecute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException, MArgumentException;

    /**
     * Sends [code, args...] as a success, kept open when keep is true.
     */
    protected void callback(int code, CallbackContext callbackContext, boolean keep, Object... args) {
        JSONArray message = new JSONArray();
        message.put(code);
        // A null varargs array sends just [code]. With code 0 and args ("a", 2), the array is [0,
        // "a", 2].
        if (args != null) {
            for (Object arg : args) {
                message.put(arg);
            }
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        // With keep true, the same JavaScript callback can receive later results from this call.
        result.setKeepCallback(keep);
        callbackContext.sendPluginResult(result);
    }

    protected void success(CallbackContext callbackContext) {
        callbackContext.success();
    }

    protected void success(CallbackContext callbackContext, int value) {
        callbackContext.success(value);
    }

    protected void success(CallbackContext callbackContext, String value) {
        callbackContext.success(value);
    }

    protected void success(CallbackContext callbackContext, JSONObject value) {
        callbackContext.success(value);
    }

    protected void error(CallbackContext callbackContext, String message) {
        callbackContext.error(message);
    }

    protected void error(CallbackContext callbackContext, JSONObject message) {
        callbackContext.error(message);
    }

    /**
     * {errCode: -1, errMsg: msg}.
     */
    protected JSONObject getErrJson(String msg) {
        return getErrJson(CallbackWrapper.OTHER_ERROR_CODE, msg);
    }

    /**
     * Any code may be passed here. The one-argument form above fixes it to OTHER_ERROR_CODE.
     */
    protected JSONObject getErrJson(int code, String msg) {
        return CallbackWrapper.errorJSON(code, msg);
    }
}
