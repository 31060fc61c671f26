/*
 * Starts the shared Push instance with the application at creation. attachBaseContext does
 * nothing.
 */
package com.zalrevio.plugin.push;

import android.app.Application;
import android.content.Context;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.library_push_base.Push;

public class AppInitImpl implements AppInit {

    @Override
    public void attachBaseContext(Context base) {

    }

    @Override
    public void onCreate(Application application) {
        Push.getInstance().init(application);
    }
}
