package com.zalrevio.core.utils;

import android.text.TextUtils;

/**
 * String helpers.
 */
public class StrUtils {

    public static boolean isEmpty(CharSequence str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * A throwable as a message for the page: its own message, else its class name.
     */
    public static String transformThrowable(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String message = throwable.getMessage();
        return isEmpty(message) ? throwable.getClass().getSimpleName() : message;
    }
}
