/*
 * Starts a local WebSocket server through WebSocketMgr, with MAppLog registered as a server plugin
 * first, and reports the server's port to the page. onDestroy stops the server.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.plugin.applog.MAppLog;
import com.zalrevio.websocketlib.WebSocketMgr;
import com.zalrevio.websocketlib.core.WebSocketCallback;
import com.zalrevio.websocketlib.plugin.PluginMgr;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class WebSocketPlugin extends BaseCordovaPlugin {

    private WebSocketMgr webSocketMgr;
    /**
     * Zero until onStarted reports a port; once it is non-zero, later start calls answer at once.
     */
    private int port;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        PluginMgr.registerPlugins(new MAppLog(activity));
        webSocketMgr = new WebSocketMgr(activity);
    }

    @Override
    protected boolean onExecute(String action, JSONArray params, CallbackWrapper callbackWrapper) throws JSONException {
        if ("start".equals(action)) {
            // Answers the local server's port, or why it could not start. A page reloaded after
            // the start gets the running server's port.
            if (port != 0) {
                callbackWrapper.success(port);
                return true;
            }
            webSocketMgr.start(new WebSocketCallback() {
                @Override
                public void onStarted(int port) {
                    WebSocketPlugin.this.port = port;
                    callbackWrapper.success(port);
                }

                @Override
                public void onFailed(String error) {
                    callbackWrapper.error(error);
                }
            });
            return true;
        }
        // Every other action goes to the base class's handling.
        return super.onExecute(action, params, callbackWrapper);
    }

    @Override
    public void onDestroy() {
        // The null check covers destruction before initialize has created the manager.
        if (webSocketMgr != null) {
            webSocketMgr.stop();
        }
        super.onDestroy();
    }

}
