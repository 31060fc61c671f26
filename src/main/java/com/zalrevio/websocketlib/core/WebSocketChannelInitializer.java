/*
 * Builds the pipeline for every accepted connection. It parses HTTP, checks the Origin of the
 * upgrade request and runs the WebSocket handshake at the configured path. It unwraps binary
 * frames into protobuf BridgeMessages for WebSocketChannelHandler and wraps outbound
 * BridgeMessages into binary frames. Inbound data runs through the handlers in the order added,
 * while outbound writes run back toward the socket. So a BridgeMessage written on the channel
 * reaches the encoder before the handshake handler and the HTTP codec.
 */
package com.zalrevio.websocketlib.core;

import com.zalrevio.websocketlib.proto.Message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.util.List;

class WebSocketChannelInitializer extends ChannelInitializer<SocketChannel> {

    private String websocketPath;
    private WebSocketChannelListener channelListener;

    WebSocketChannelInitializer(String websocketPath, WebSocketChannelListener channelListener) {
        this.websocketPath = websocketPath;
        this.channelListener = channelListener;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // The aggregator merges each request into one FullHttpRequest of at most 100 * 1024 =
        // 102400 body bytes, which the Origin check and the handshake need; larger bodies do not
        // get through.
        ch.pipeline()
                .addLast(new HttpServerCodec())
                .addLast(new ChunkedWriteHandler())
                .addLast(new HttpObjectAggregator(100 * 1024))
                .addLast(new SimpleChannelInboundHandler<FullHttpRequest>(false) {
                    // Built with autoRelease false, so an accepted request is forwarded with its
                    // reference count intact for the handshake handler. WebSocket frames after the
                    // upgrade are not FullHttpRequests, so they pass through this handler
                    // unchanged.
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
                        // The handshake is taken from native clients (no Origin) and from the
                        // app's own pages (file://, sent as "file://" or "null"), not from web
                        // pages elsewhere on the device.
                        String origin = request.headers().get(HttpHeaderNames.ORIGIN);
                        if (origin == null || "null".equals(origin) || origin.startsWith("file:")) {
                            ctx.fireChannelRead(request);
                        } else {
                            // Released by hand because autoRelease is off and the request goes no
                            // further.
                            request.release();
                            // Answers 403 and closes the connection once the write completes.
                            ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN))
                                    .addListener(ChannelFutureListener.CLOSE);
                        }
                    }
                })
                .addLast(new WebSocketServerProtocolHandler(websocketPath, null, true))
                .addLast(new MessageToMessageDecoder<WebSocketFrame>() {
                    @Override
                    protected void decode(ChannelHandlerContext ctx, WebSocketFrame msg, List<Object> out) throws Exception {
                        // Only complete binary messages pass, and text frames are dropped. A
                        // fragmented message is lost whole: its first frame is not final, and its
                        // last is a continuation frame rather than a BinaryWebSocketFrame.
                        if ((msg instanceof BinaryWebSocketFrame) && msg.isFinalFragment()) {
                            ByteBuf byteBuf = msg.content();
                            out.add(byteBuf);
                            // The decoder releases the frame after decode, and the frame owns this
                            // buffer. retain keeps the buffer alive for ProtobufDecoder, which
                            // releases it after parsing.
                            byteBuf.retain();
                        }
                    }
                })
                .addLast(new MessageToMessageEncoder<Message.BridgeMessage>() {
                    @Override
                    protected void encode(ChannelHandlerContext ctx, Message.BridgeMessage msg, List<Object> out) throws Exception {
                        // Each outbound BridgeMessage is serialized to bytes and sent as a single
                        // binary frame.
                        ByteBuf buf = Unpooled.buffer();
                        buf.writeBytes(msg.toByteArray());
                        out.add(new BinaryWebSocketFrame(buf));
                    }
                })
                .addLast(new ProtobufDecoder(Message.BridgeMessage.getDefaultInstance()))
                .addLast(new WebSocketChannelHandler(channelListener));
    }
}
