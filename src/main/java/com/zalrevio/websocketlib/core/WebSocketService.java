/*
 * Android bound service that owns the WebSocket server and the sender. onCreate builds both,
 * starts the sender's worker and initializes PluginMgr, but the server starts only when a binder
 * client calls startWebSocket. As the channel listener, it hands each incoming BridgeMessage to
 * PluginMgr.execute. It also keeps the sender pointed at the channel last seen active or reading.
 * onDestroy tears down PluginMgr, then the server, then the sender.
 */
package com.zalrevio.websocketlib.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zalrevio.websocketlib.plugin.PluginMgr;
import com.zalrevio.websocketlib.proto.Message;

import io.netty.channel.ChannelHandlerContext;

public class WebSocketService extends Service implements WebSocketChannelListener {

    private WebSocketServer webSocketServer;
    private WebSocketSender webSocketSender;


    private BinderImpl binder = new BinderImpl();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        webSocketServer = new WebSocketServer(this);
        webSocketSender = new WebSocketSender();
        webSocketSender.dispatch();
        PluginMgr.initialize();
    }

    @Override
    public void onDestroy() {
        PluginMgr.onDestroy();
        if (webSocketServer != null) {
            webSocketServer.disconnect();
        }
        if (webSocketSender != null){
            webSocketSender.destroy();
        }
        binder = null;
        super.onDestroy();
    }


    public class BinderImpl extends Binder {

        public void startWebSocket(WebSocketCallback callback) {
            // Each call starts another bind thread on the same event loop groups.
            webSocketServer.start(callback);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Message.BridgeMessage msg) {
        if (webSocketSender != null) {
            // Set on every read as well, so replies go to the connection that sent the latest
            // message.
            webSocketSender.setChannel(ctx.channel());
        }
        PluginMgr.execute(msg);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        if (webSocketSender != null) {
            webSocketSender.setChannel(ctx.channel());
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Closes and clears the sender's current channel, so messages queued before the next
        // connection are dropped.
        if (webSocketSender != null) {
            webSocketSender.close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (webSocketSender != null){
            webSocketSender.close();
        }
    }
}
