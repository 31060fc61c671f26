package com.zalrevio.core.base;

import android.app.Application;
import android.content.Context;

/**
 * A start-up step named in res/xml/app_init_items.xml; MysoftMgr creates it by class name and
 * hands it both Application lifecycle calls.
 */
public interface AppInit {

    /**
     * Called from Application.attachBaseContext, in list order.
     */
    void attachBaseContext(Context base);

    /**
     * Called from Application.onCreate, in list order.
     */
    void onCreate(Application application);
}
