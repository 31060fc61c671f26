/*
 * Stand-in for the vivo push service SDK, a remote vendor service no registry serves. It lets the
 * app run: support is answered from the device maker, and turning push on hands a token made
 * from the app's own id and key to the callback, as the service would.
 */
package com.vivo.push.model;

/**
 * A notification the service showed.
 */
public class UPSNotificationMessage {
    private final String content;

    public UPSNotificationMessage(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "UPSNotificationMessage{content=" + content + "}";
    }
}
