/*
 * Adapts the CallbackContext-based execute so subclasses receive a WebSocketCallbackContext, which
 * wraps the plugin, action, arguments and original context and adds keep-aware result helpers.
 */
package com.zalrevio.websocketlib.plugin;

import android.content.Context;

import com.zalrevio.websocketlib.plugin.callback.CallbackContext;
import com.zalrevio.websocketlib.plugin.callback.WebSocketCallbackContext;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class WebSocketPlugin extends BasePlugin {

    public WebSocketPlugin(Context context) {
        super(context);
    }

    @Override
    public boolean execute(String action, JSONArray params, CallbackContext callbackContext) throws JSONException {
        WebSocketCallbackContext wscb = new WebSocketCallbackContext(this, action, params, callbackContext);

        // Resolves to the abstract overload because wscb is not a CallbackContext.
        return execute(action, params, wscb);
    }

    public abstract boolean execute(String action, JSONArray params, WebSocketCallbackContext callbackContext) throws JSONException;

}
