/*
 * Last inbound stage of each client's pipeline. It receives decoded BridgeMessages and channel
 * events and passes them to the listener. It then closes the channel when the channel goes
 * inactive or throws.
 */
package com.zalrevio.websocketlib.core;

import android.util.Log;

import com.zalrevio.websocketlib.proto.Message;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

class WebSocketChannelHandler extends SimpleChannelInboundHandler<Message.BridgeMessage> {

    private static final String TAG = "WebSocketChannelHandler";

    /**
     * May be null, in which case each event is only logged.
     */
    private WebSocketChannelListener channelListener;

    WebSocketChannelHandler(WebSocketChannelListener channelListener) {
        this.channelListener = channelListener;
    }

    /**
     * Called once per complete protobuf message, on the channel's event loop thread.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Message.BridgeMessage msg) throws Exception {
        Log.i(TAG, "channelRead0: " + msg.toString());
        if (channelListener != null) {
            channelListener.channelRead(ctx, msg);
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Log.i(TAG, "channelActive: " + ctx.channel().toString());
        if (channelListener != null) {
            channelListener.channelActive(ctx);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Log.i(TAG, "channelInactive: " + ctx.channel().toString());
        if (channelListener != null) {
            channelListener.channelInactive(ctx);
        }
        ctx.close();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Log.i(TAG, "exceptionCaught: " + cause.getMessage());
        if (channelListener != null) {
            channelListener.exceptionCaught(ctx, cause);
        }
        cause.printStackTrace();
        // An exception closes the connection after the listener has run, so the client must
        // reconnect and send again.
        ctx.close();
    }
}
