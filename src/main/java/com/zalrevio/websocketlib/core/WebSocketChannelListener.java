/*
 * Receives what WebSocketChannelHandler passes on from each client connection: every decoded
 * BridgeMessage, connects, disconnects and pipeline exceptions.
 */
package com.zalrevio.websocketlib.core;

import com.zalrevio.websocketlib.proto.Message;

import io.netty.channel.ChannelHandlerContext;

public interface WebSocketChannelListener {

    void channelRead(ChannelHandlerContext ctx, Message.BridgeMessage msg);

    void channelActive(ChannelHandlerContext ctx);

    void channelInactive(ChannelHandlerContext ctx);

    void exceptionCaught(ChannelHandlerContext ctx, Throwable cause);

}
