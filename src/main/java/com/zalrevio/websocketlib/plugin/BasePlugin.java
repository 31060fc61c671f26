package com.zalrevio.websocketlib.plugin;

import android.content.Context;

import com.zalrevio.websocketlib.plugin.callback.CallbackContext;
import com.zalrevio.websocketlib.plugin.callback.PluginResult;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Plugin interface must be implemented by any plugin classes.
 *
 * Registered plugins are initialized through initialize().<br />
 * When an incoming message is received, the execute() method is called on the Plugin class.<br />
 *
 */
public abstract class BasePlugin {

    protected Context context;

    public BasePlugin(Context context) {
        this.context = context;
    }

    /**
     * Executes the request.
     *
     * @param action The action to execute.
     * @param data The data (JSON string) passed to the plugin
     * @param callbackContext The callback context used to send the result back.
     * @return True if the action was valid, false if not.
     */
    public boolean execute(String action, String data, CallbackContext callbackContext) {
        // A JSONException thrown by the subclass's execute is caught here as well as a parse
        // failure of data, which must be a JSON array string. Either way JSON_EXCEPTION is sent
        // and false is returned.
        boolean retValue = false;
        try {
            retValue = execute(action, new JSONArray(data), callbackContext);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        return retValue;
    }

    /**
     * Executes the request.
     *
     * @param action The action to execute.
     * @param args The parsed arguments.
     * @param callbackContext The callback context used to send the result back.
     * @return Whether the action was valid.
     */
    public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException;

    // empty API
    public void initialize() {}

    // empty API
    public void onDestroy() {}

    /**
     * Runs r on PluginMgr's shared cached pool, whose threads are all named "WebSocketPlugin".
     */
    public void submit(Runnable r) {
        PluginMgr.threadPool.submit(r);
    }

    /**
     * Posts to the main looper and returns before r runs.
     */
    public void runOnUiThread(Runnable r) {
        PluginMgr.mainHandler.post(r);
    }

}
