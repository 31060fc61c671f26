/*
 * Reports the outcome of starting the WebSocket server: either its bound port or an error text.
 */
package com.zalrevio.websocketlib.core;

public interface WebSocketCallback {

    void onStarted(int port);

    void onFailed(String error);
}
