package com.zalrevio.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrevio.core.MysoftMgr;

/**
 * The core's own settings, in the SharedPreferences file "app_prefs".
 */
public class AppPrefs {
    private static final String ADS_PATH = "ads_path";
    private static final String ADS_CONFIG = "ads_config";
    private static final String OPEN_SPLASH = "open_splash";
    private static final String WEB_TEXT_ZOOM = "web_text_zoom";
    private static final String START_UP_TIME = "start_up_time";
    private static final String GUIDE_SHOWN_VERSION = "guide_shown_version";

    private final SharedPreferences prefs =
            MysoftMgr.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

    public String getAdsPath() {
        return prefs.getString(ADS_PATH, "");
    }

    public void setAdsPath(String path) {
        prefs.edit().putString(ADS_PATH, path).apply();
    }

    public String getAdsConfig() {
        return prefs.getString(ADS_CONFIG, "");
    }

    public void setAdsConfig(String config) {
        prefs.edit().putString(ADS_CONFIG, config).apply();
    }

    /**
     * The splash shows unless it was turned off.
     */
    public boolean isOpenSplash() {
        return prefs.getBoolean(OPEN_SPLASH, true);
    }

    /**
     * The WebView text zoom in percent; 0 keeps the WebView default.
     */
    public int getWebTextZoom() {
        return prefs.getInt(WEB_TEXT_ZOOM, 0);
    }

    /**
     * The last measured start-up time in ms; 0 when none was measured.
     */
    public int getStartUpTime() {
        return prefs.getInt(START_UP_TIME, 0);
    }

    public void setStartUpTime(int time) {
        prefs.edit().putInt(START_UP_TIME, time).apply();
    }

    /**
     * The guide version last shown; -1 before the first guide.
     */
    int getGuideShownVersion() {
        return prefs.getInt(GUIDE_SHOWN_VERSION, -1);
    }

    void setGuideShownVersion(int version) {
        prefs.edit().putInt(GUIDE_SHOWN_VERSION, version).apply();
    }
}
