/*
 * Forwards the Application's two start-up callbacks to MysoftMgr, each one after the framework's
 * own step.
 */
package com.zalrevio.core;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: hands its start to MysoftMgr.
 */
public class CoreApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The framework calls this before onCreate.
        MysoftMgr.attachBaseContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MysoftMgr.onCreate(this);
    }
}
