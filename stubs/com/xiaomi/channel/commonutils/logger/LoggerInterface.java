/*
 * Stand-in for the Xiaomi MiPush service SDK, a remote vendor service no registry serves. It lets
 * the app run: registration hands a token made from the app's own id and key to the receiver the
 * manifest declares, as the service would.
 */
package com.xiaomi.channel.commonutils.logger;

/**
 * Receives the SDK's log lines.
 */
public interface LoggerInterface {
    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
