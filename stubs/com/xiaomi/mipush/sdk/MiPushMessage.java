/*
 * Stand-in for the Xiaomi MiPush service SDK, a remote vendor service no registry serves. It lets
 * the app run: registration hands a token made from the app's own id and key to the receiver the
 * manifest declares, as the service would.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * A message the service delivers.
 */
public class MiPushMessage implements Serializable {
    private final String content;

    public MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + "}";
    }
}
