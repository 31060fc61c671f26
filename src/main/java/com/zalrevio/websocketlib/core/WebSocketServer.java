/*
 * Runs a Netty WebSocket server on the loopback interface. start binds on a new thread and reports
 * the port or an error through the callback. It then keeps that thread blocked until the server
 * channel closes, and the thread shuts both event loop groups down when it ends. disconnect shuts
 * the groups down directly, which closes the server channel and lets that thread finish. The
 * groups are created once per instance, and nothing here recreates them.
 */
package com.zalrevio.websocketlib.core;

import android.util.Log;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.NetUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

class WebSocketServer {

    private static final String TAG = "WebSocketServer";

    private static final String WEBSOCKET_PATH = "/appcloud";
    /**
     * Port 0 lets the system pick a free port; the real port is read back after bind.
     */
    private static final int PORT = 0;

    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;

    private WebSocketChannelListener channelListener;

    WebSocketServer(WebSocketChannelListener channelListener) {
        this.bossGroup = new NioEventLoopGroup();
        this.workerGroup = new NioEventLoopGroup();
        this.channelListener = channelListener;
    }

    void start(final WebSocketCallback callback) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ServerBootstrap serverBootstrap = new ServerBootstrap();
                    serverBootstrap
                            .group(bossGroup, workerGroup)
                            .channel(NioServerSocketChannel.class)
                            .localAddress(new InetSocketAddress(NetUtil.LOCALHOST4, PORT))
                            .childOption(ChannelOption.SO_KEEPALIVE, true)
                            .childOption(ChannelOption.SO_REUSEADDR, true)
                            .childOption(ChannelOption.TCP_NODELAY, true)
                            .childHandler(new WebSocketChannelInitializer(WEBSOCKET_PATH, channelListener));
                    // Blocks until bind completes and throws if it fails, which the catch turns
                    // into onFailed.
                    ChannelFuture future = serverBootstrap.bind().sync();
                    Channel channel = future.channel();
                    Log.i(TAG, "server start: " + channel.localAddress());
                    if (callback != null) {
                        SocketAddress address = channel.localAddress();
                        if (address instanceof InetSocketAddress) {
                            InetSocketAddress socketAddress = (InetSocketAddress) address;
                            // For example, a bind to port 0 that the system places on 41234
                            // reports onStarted(41234).
                            int port = socketAddress.getPort();
                            callback.onStarted(port);
                        } else {
                            callback.onFailed("address cannot cast to InetSocketAddress");
                        }
                    }
                    // Keeps this thread alive while serving. It returns once the server channel
                    // closes, for example after disconnect.
                    future.channel().closeFuture().sync();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        // The text given to onFailed is the full stack trace.
                        StringWriter stringWriter = new StringWriter();
                        PrintWriter printWriter = new PrintWriter(stringWriter);
                        e.printStackTrace(printWriter);
                        callback.onFailed(stringWriter.toString());
                    }
                } finally {
                    bossGroup.shutdownGracefully();
                    workerGroup.shutdownGracefully();
                }
            }
        };

        // Runs on a separate thread because both sync calls block. start returns at once, and the
        // callback runs on this thread, not the caller's.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    void disconnect() {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
