/*
 * Sends BridgeMessages to the connected client from one background thread. send puts messages on a
 * static queue, so any code can send without holding the sender. dispatch starts the worker that
 * takes messages in order and writes each to the current channel, which the service sets and
 * clears from Netty callbacks. destroy ends the worker with a stop marker.
 */
package com.zalrevio.websocketlib.core;

import com.zalrevio.websocketlib.proto.Message;

import io.netty.channel.Channel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class WebSocketSender {

    /**
     * Static and unbounded, so it outlives any single sender. Messages sent before dispatch wait
     * here.
     */
    private static final BlockingQueue<Task> queue = new LinkedBlockingQueue<>();

    /**
     * Written from Netty's event loop and read by the worker thread.
     */
    private volatile Channel channel;

    private ExecutorService executor;

    private static class Task {
        boolean stop;
        Message.BridgeMessage message;

        Task(boolean stop) {
            this.stop = stop;
        }

        Task(Message.BridgeMessage message) {
            this.message = message;
        }
    }

    WebSocketSender() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    void setChannel(Channel channel) {
        this.channel = channel;
    }

    void close() {
        Channel channel = this.channel;
        if (channel != null) {
            channel.close();
            this.channel = null;
        }
    }

    void dispatch() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Task task = queue.take();
                        if (task.stop) {
                            break;
                        }
                        Message.BridgeMessage message = task.message;
                        Channel channel = WebSocketSender.this.channel;
                        // A message taken while no channel is active is dropped, not kept for
                        // later.
                        if (message != null && channel != null && channel.isActive()) {
                            channel.writeAndFlush(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    void destroy() {
        try {
            // The stop marker queues behind earlier messages. close in finally clears the channel
            // right away, so messages still waiting are discarded.
            queue.put(new Task(true));
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            close();
            executor.shutdown();
        }
    }

    public static void send(Message.BridgeMessage message) {
        if (message != null) {
            try {
                queue.put(new Task(message));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
