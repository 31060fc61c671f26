package com.zalrevio.core;

import android.content.Context;

/**
 * The application context, for code that has no context of its own.
 */
public class APPContext {

    public static Context get() {
        return MysoftMgr.getApplication();
    }
}
