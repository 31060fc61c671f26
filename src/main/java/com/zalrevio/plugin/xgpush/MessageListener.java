package com.zalrevio.plugin.xgpush;

/**
 * Receives the XG service's events as text (JSON where the service sends JSON).
 */
public interface MessageListener {

    void onNotificationClicked(String msg);

    void onTransparentMessage(String msg);

    void onReceive(String msg);

    void onError(String msg);
}
