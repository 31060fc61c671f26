/*
 * Wraps one private SharedPreferences file that holds the library's settings keys, and turns the
 * stored capture level into on/off switches for event and crash logging.
 */
package com.zalrevio.fastlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings({"unused", "WeakerAccess"})
public class PrefsMgr {
    private static final String PREFS_NAME = "fast_prefs";
    public static final String LOG_PATH = "log_path";
    public static final String CAPTURE_LEVEL = "capture_level";
    public static final String MAX_ZIP_COUNT = "max_zip_count";
    public static final String MAX_LOG_SIZE = "max_log_size";
    public static final String START_TIMESTAMP = "start_timestamp";
    public static final String FAST_CONFIG = "fast_config";
    public static final String OSS_INFO = "oss_info";
    public static final String APP_CODE = "app_code";
    public static final String PRODUCT_CODE = "product_code";

    public static final int DEF_ZIP_COUNT = 10;
    public static final long DEF_LOG_SIZE = 200L;

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // A missing key and a stored string that matches no constant both resolve to all, so logging
    // stays fully on unless a valid other level is saved.
    public static CaptureLevel getCaptureLevel(Context context) {
        String level = get(context).getString(CAPTURE_LEVEL, CaptureLevel.all.name());
        try {
            return CaptureLevel.valueOf(level);
        } catch (IllegalArgumentException e) {
            return CaptureLevel.all;
        }
    }

    // Only all and event enable event logging; none switches off both this and crash logging.
    public static boolean isOpenEventLog(Context context) {
        CaptureLevel level = getCaptureLevel(context);
        return level == CaptureLevel.all || level == CaptureLevel.event;
    }

    public static boolean isOpenCrashLog(Context context) {
        CaptureLevel level = getCaptureLevel(context);
        return level == CaptureLevel.all || level == CaptureLevel.crash;
    }

    public enum CaptureLevel {
        all, event, crash, none
    }
}
