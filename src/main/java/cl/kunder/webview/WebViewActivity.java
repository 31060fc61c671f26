/*
 * Hosts a Cordova web view in its own activity, configured from intent extras: "url" names the
 * page and "param" holds JSON options for a floating back button, a progress bar and a navigation
 * bar. onCreate parses the options before Cordova's init builds the views, because setContentView
 * wraps the web view in a layout and styles it from those options. Settings come from a config.xml
 * under the app's www storage directory. After the first page finishes loading, a script tag for
 * cordova.js is injected into it. The back and close actions finish the activity and broadcast a
 * local close intent.
 */
package cl.kunder.webview;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.L;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebViewActivity extends CordovaActivity {
    /**
     * Guards the cordova.js injection so it happens once per activity, on the first
     * "onPageFinished" message.
     */
    private boolean pageFinished;
    private SystemWebView webView;
    private CustomProgressbar mProgressBar;
    /**
     * Options parsed from the "param" extra; stays null when the extra is missing, empty or not
     * valid JSON.
     */
    private JSONObject paramJSONObject;
    /**
     * Parsed "navBar" options; non-null only once navigation bar setup has reached that point.
     */
    private JSONObject barJson;
    private TextView tvTitle;
    private Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
        String url = extras.getString("url");
        try {
            if (!TextUtils.isEmpty(extras.getString("param"))) {
                paramJSONObject = new JSONObject(extras.getString("param"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Must run after paramJSONObject is set, because Cordova's init creates the views through
        // setContentView, which calls initNavbar and reads these options.
        super.init();
        // The cast assumes the system web view engine; back() and the mixed-content setting use
        // this reference.
        webView = (SystemWebView) appView.getView();
        // The mixed content setting exists only from API 21. A secure page loads no plain HTTP
        // scripts or frames.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setWebChromeClient(new CustomWebChromeClient((SystemWebViewEngine) appView.getEngine()) {


            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Fills in the page title only when a bar exists and no fixed "barTitle" was
                // given; titles beginning with "http" are ignored, keeping the previous text.
                if (barJson != null && TextUtils.isEmpty(barJson.optString("barTitle")) && !title.startsWith("http")) {
                    tvTitle.setText(view.getTitle());
                }
            }

            public void onProgressChanged(WebView view, int newProgress) {
                if (mProgressBar != null) {
                    // At 100 the bar hides, and any lower value shows it again, so a new
                    // navigation after a finished load brings it back: 100 hides it, then 10 makes
                    // it visible at 10.
                    if (newProgress == 100) {
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        if (mProgressBar.getVisibility() == View.GONE)
                            mProgressBar.setVisibility(View.VISIBLE);

                        mProgressBar.setProgress(newProgress);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        loadUrl((url.matches("^(.*://|javascript:)[\\s\\S]*$") ? "" : "file:///android_asset/www/") + url);


    }

    /**
     * Reads Cordova settings from android_cordovawebview/config.xml under the www storage
     * directory. When that file does not exist, preferences are left empty and the activity is
     * finished.
     */
    @Override
    protected void loadConfig() {
        File file = new File(StorageUtils.getWwwDir(this) + "/android_cordovawebview/config.xml");
        if (!file.exists()) {
            preferences = new CordovaPreferences();
            finish();
        } else {
            ConfigXmlParser parser = new ConfigXmlParser();
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                XmlPullParser testParser = Xml.newPullParser();
                testParser.setInput(fileInputStream, "UTF-8");
                parser.parse(testParser);
                preferences = parser.getPreferences();
                // Intent extras are layered into the preferences, so values passed when starting
                // the activity can be read alongside the config ones.
                preferences.setPreferencesBundle(getIntent().getExtras());
                launchUrl = parser.getLaunchUrl();
                pluginEntries = parser.getPluginEntries();
            } catch (FileNotFoundException e) {
                LOG.e(TAG, "android_config.xml is missing!", e);
            } catch (XmlPullParserException e) {
                LOG.e(TAG, "android_config.xml is missing!", e);
            } finally {
                // Closes the stream whether parsing succeeded or threw.
                IOUtils.closeQuietly(fileInputStream);
            }
        }
    }

    /**
     * Wraps the given Cordova view in the activity_cordovawebview layout: the navigation controls
     * are configured first, then the view is added to ll_webview_container.
     */
    @Override
    public void setContentView(View view) {
        View inflate = LayoutInflater.from(this).inflate(ResourceUtils.layout("activity_cordovawebview"), null);
        initNavbar(inflate);
        LinearLayout llWebviewContainer = inflate.findViewById(ResourceUtils.id("ll_webview_container"));
        llWebviewContainer.addView(view);

        super.setContentView(inflate);
    }

    /**
     * Configures the floating back button, progress bar and navigation bar from paramJSONObject.
     * Any exception ends setup at that point and is ignored, leaving the remaining parts in their
     * layout defaults. This includes the exception thrown when paramJSONObject is null or a color
     * string cannot be parsed.
     */
    private void initNavbar(View v) {
        try {
            if (paramJSONObject.optBoolean("showFloatReturn")) {
                ImageView floatBackImg = v.findViewById(ResourceUtils.id("img_float_back"));
                floatBackImg.setVisibility(View.VISIBLE);
                Drawable wrap = DrawableCompat.wrap(floatBackImg.getDrawable());
                // The icon is tinted through a wrapped drawable with "floatReturnColor",
                // defaulting to black.
                DrawableCompat.setTintList(wrap, ColorStateList.valueOf(Color.parseColor(paramJSONObject.optString("floatReturnColor", "#000000"))));
                floatBackImg.setImageDrawable(wrap);
                floatBackImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        back();
                    }
                });
            }

            mProgressBar = v.findViewById(ResourceUtils.id("progress"));
            mProgressBar.setColor(paramJSONObject.optString("progressColor", "#1cbd27"));
            if (paramJSONObject.optBoolean("progressHide", false)) {//是否隐藏进度条
                mProgressBar.setVisibility(View.GONE);
                // Setting the field to null makes onProgressChanged stop touching the hidden bar.
                mProgressBar = null;
            }
            // Without a "navBar" key optString returns "", this constructor throws, and the catch
            // skips the bar; the progress settings above are already applied.
            barJson = new JSONObject(paramJSONObject.optString("navBar"));
            if (barJson != null) {
                final View bar = v.findViewById(ResourceUtils.id("bar"));
                bar.setVisibility(View.VISIBLE);
                tvTitle = v.findViewById(ResourceUtils.id("tv_title"));
                TextView tvBack = v.findViewById(ResourceUtils.id("tv_back"));
                TextView tvClose = v.findViewById(ResourceUtils.id("tv_close"));

                tvBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        back();
                    }
                });
                tvClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });
                tvTitle.setText(barJson.optString("barTitle"));
                final String barColor = barJson.optString("barColor", "#ffffff");//背景色
                if (!TextUtils.isEmpty(barColor)) {
                    // barColor decides how the background is set: a value starting with "http" is
                    // downloaded as an image, one starting with "#" is parsed as a color, and
                    // anything else is decoded as a local image file path. With no key, the
                    // default "#ffffff" gives a white bar.
                    if (barColor.startsWith("http")) {
                        // The download runs off the main thread, and the bitmap is applied back on
                        // the UI thread; a failed download or an undecodable image leaves the
                        // background unchanged.
                        new Thread() {
                            @Override
                            public void run() {
                                Bitmap bitmap = null;
                                try (InputStream in = new URL(barColor).openStream()) {
                                    bitmap = BitmapFactory.decodeStream(in);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                final Bitmap finalBitmap = bitmap;
                                WebViewActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalBitmap != null) {
                                            bar.setBackgroundDrawable(new BitmapDrawable(finalBitmap));
                                        }
                                    }
                                });
                            }
                        }.start();
                    } else {
                        if (barColor.startsWith("#")) {
                            bar.setBackgroundColor(Color.parseColor(barColor));
                        } else {
                            bar.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(FileUtils.getAbsolutePath(barColor))));
                        }
                    }
                }
                // One color applies to both the back and close buttons; an empty value keeps the
                // layout's colors.
                String barButtonColor = barJson.optString("barButtonColor");
                if (!TextUtils.isEmpty(barButtonColor)) {
                    tvBack.setTextColor(Color.parseColor(barButtonColor));
                    tvClose.setTextColor(Color.parseColor(barButtonColor));
                }
                // TextView.setTextSize takes scaled pixels, so the default gives an 18sp title.
                int barTitleSize = barJson.optInt("barFontSize", 18);
                tvTitle.setTextSize(barTitleSize);
                if (!TextUtils.isEmpty(barJson.optString("barTitleColor"))) {
                    tvTitle.setTextColor(Color.parseColor(barJson.optString("barTitleColor", "#000000")));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Steps back through the web view's history while any exists; at the first page it closes the
     * activity instead.
     */
    private void back() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            close();
        }
    }

    /**
     * Besides finishing, sends a local broadcast with action "cordovawebview.close" so receivers
     * in the same app can react to the close.
     */
    private void close() {
        finish();
        LocalBroadcastManager.getInstance(WebViewActivity.this).sendBroadcast(new Intent("cordovawebview.close"));
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("onPageFinished".equals(id)) {
            L.d(TAG, "onMessage() called with: id = [" + id + "], data = [" + data + "]");
            // Later page loads in this activity do not inject the script again.
            if (!pageFinished) {
                pageFinished = true;
                // Passing a javascript: URL to loadUrl runs the snippet in the current page.
                loadUrl(getCode4loadCordovaJS());
            }
        }
        return super.onMessage(id, data);
    }

    /**
     * 获取设置、注入javascript的代码，加载cordova.js
     */
    public String getCode4loadCordovaJS() {
        // The script src is an absolute path on the page's origin: "/app_web", then the www
        // directory path, then /android_cordovawebview/cordova.js.
        return "javascript:var newscript = document.createElement(\"script\");"
                + "newscript.src=\"/app_web" + StorageUtils.getWwwDir(this)
                + "/android_cordovawebview/cordova.js\";document.body.appendChild(newscript);";
    }

    /**
     * Only forwards the engine to SystemWebChromeClient; the title and progress handling live in
     * the anonymous subclass created in onCreate.
     */
    class CustomWebChromeClient extends SystemWebChromeClient {

        public CustomWebChromeClient(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }

    }

}
