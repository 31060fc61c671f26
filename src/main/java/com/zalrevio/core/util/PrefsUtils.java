/*
 * Reads and writes single keys in the app's default SharedPreferences. Every write uses apply,
 * which returns at once and saves in the background.
 */
package com.zalrevio.core.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The older plugins' settings, in the app's default SharedPreferences.
 */
public class PrefsUtils {

    /**
     * The stored text, or "" when there is none.
     */
    public static String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        // Reading a key stored as an int through getString throws ClassCastException.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void remove(Context context, String key) {
        // After removal, getString returns "" for this key again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }
}
