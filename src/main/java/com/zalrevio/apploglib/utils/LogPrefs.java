/*
 * Gives access to the app-private shared preferences file that stores log settings, including the
 * level under KEY_LEVEL.
 */
package com.zalrevio.apploglib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LogPrefs {
    private static final String PREFS_NAME = "MAppLog";
    public static final String KEY_LEVEL = "level";

    public static SharedPreferences getDefault(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor, and changes persist only after apply or commit on it.
     */
    public static SharedPreferences.Editor edit(Context context) {
        return getDefault(context).edit();
    }
}
