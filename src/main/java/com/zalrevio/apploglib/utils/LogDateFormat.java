package com.zalrevio.apploglib.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogDateFormat {
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    /**
     * Current time to millisecond precision in the default time zone. Synchronized, because the
     * one formatter is not safe to share between threads.
     */
    public static synchronized String getCurrentFormatTime() {
        long current = System.currentTimeMillis();
        return dateFormat.format(current);
    }
}
