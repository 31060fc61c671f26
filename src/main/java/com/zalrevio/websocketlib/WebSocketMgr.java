/*
 * Binds a caller's context to WebSocketService. Once the binding connects, it hands the service
 * the stored callback so the service starts its WebSocket server. isBind prevents a second bind
 * and decides whether stop unbinds.
 */
package com.zalrevio.websocketlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zalrevio.websocketlib.core.WebSocketCallback;
import com.zalrevio.websocketlib.core.WebSocketService;

public class WebSocketMgr implements ServiceConnection {

    private static final String TAG = "WebSocketMgr";

    private boolean isBind = false;
    private Context context;
    private WebSocketCallback callback;

    public WebSocketMgr(Context context) {
        this.context = context;
    }

    /**
     * The callback is stored before binding because it is used only when onServiceConnected
     * arrives later. A repeat start while bound only replaces the stored callback and starts no
     * second server.
     */
    public void start(WebSocketCallback callback) {
        this.callback = callback;
        if (!isBind) {
            Intent intent = new Intent(context, WebSocketService.class);
            // Counted as bound from here, so a stop before the connection arrives unbinds and a
            // second start binds no second time.
            isBind = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    public void stop() {
        if (isBind) {
            context.unbindService(this);
        }
        this.isBind = false;
        // Cleared so that a connection arriving after stop does not start the server.
        this.callback = null;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d(TAG, "onServiceConnected");
        // The cast holds only because the service runs in this process and returns its BinderImpl.
        WebSocketService.BinderImpl binder = (WebSocketService.BinderImpl) iBinder;
        if (callback != null) {
            binder.startWebSocket(callback);
        }
        isBind = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d(TAG, "onServiceDisconnected");
        isBind = false;
    }
}
