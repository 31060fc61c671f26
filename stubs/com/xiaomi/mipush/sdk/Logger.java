/*
 * Stand-in for the Xiaomi MiPush service SDK, a remote vendor service no registry serves. It lets
 * the app run: registration hands a token made from the app's own id and key to the receiver the
 * manifest declares, as the service would.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

/**
 * Where the SDK writes its log lines.
 */
public class Logger {
    static LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface loggerInterface) {
        logger = loggerInterface;
    }

    static void log(String content) {
        if (logger != null) {
            logger.log(content);
        }
    }
}
