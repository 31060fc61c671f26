/*
 * start packs a WebConfig into the intent as JSON under "param", next to the url, and onCreate
 * parses it back into config before the Cordova base class runs, so every later step sees the same
 * settings. The base class then passes its web view to setContentView, which wires in the client,
 * the call bridge, cookies, long press, the reload button, share, refresh and bar layout. State
 * shared by these steps is config, the WeChat API handle that initShare creates and share uses,
 * and the fail view that the client's error handler shows and the reload button hides. Image
 * saving runs on its own thread and reports by toast.
 */
package com.zalrevio.library_webview.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalrevio.core.R;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.StorageUtils;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.library_webview.bean.WebConfig;
import com.zalrevio.library_webview.bean.WebEvent;
import com.zalrevio.plugin.WeixinPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import okio.Okio;

import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

import cl.kunder.webview.WebViewActivity;

/**
 * The web screen opened from a WebConfig: WebViewActivity reads the bar, progress and float
 * return fields from the "param" extra; this screen carries out the rest (share, refresh, calls
 * into the opener's page, landscape, cookies, image saving, the load fail view, the bar position)
 * and serves /app_web/ requests from the live www folder. Opening and closing are posted as
 * WebEvent 1 and 2, a share choice as 4, a refresh for the opener as 3 and a call as 6.
 */
public class WebActivity extends WebViewActivity {
    /**
     * Prefix of requests served from disk; the interceptor strips it, so
     * /app_web/data/x/www/index.html becomes the file path /data/x/www/index.html, which must then
     * lie inside the www folder.
     */
    private static final String APP_WEB = "/app_web";

    /**
     * Set in onCreate from the "param" extra; every later method reads it.
     */
    private WebConfig config;
    /**
     * Created only when the config has a share; share uses it and is reached only through the
     * control that initShare shows.
     */
    private IWXAPI wxapi;
    /**
     * Shown by WebClient.onReceivedError when isShowLoadFailView is set, hidden again by the
     * reload button.
     */
    private View loadFailView;

    public static void start(Context context, WebConfig config) {
        // The bar also carries the share and refresh controls.
        if (config.getNavBar() == null && (config.getShare() != null || config.isShowRefresh())) {
            // This changes the caller's config before it is serialized, so the default bar travels
            // in the extra.
            config.setNavBar(new WebConfig.NavBar());
        }
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", config.getUrl());
        intent.putExtra("param", GsonInit.toJson(config));
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Parsed before super.onCreate so that the orientation request and setContentView, which
        // both read config, have it.
        config = GsonInit.fromJson(getIntent().getStringExtra("param"), WebConfig.class);
        if (config.isForceLandSpace()) {
            // Requested before the base class builds its views.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
        WebEvent.post(1);
    }

    @Override
    public void onDestroy() {
        // Posted before the base class tears down; onCreate posts 1 only after super.onCreate
        // returns.
        WebEvent.post(2);
        super.onDestroy();
    }

    /**
     * Cordova hands its web view here before the engine sets it up and before the first load, so
     * the client, the call interface and the cleared cookies are in place for the page.
     */
    @Override
    public void setContentView(View view) {
        // Assumes the Cordova system engine, as does the cast of appView.getEngine() on the next
        // line.
        final SystemWebView web = (SystemWebView) view;
        // The client keeps the parent engine's behaviour and adds /app_web serving and the fail
        // view.
        web.setWebViewClient(new WebClient((SystemWebViewEngine) appView.getEngine()));
        if (!TextUtils.isEmpty(config.getBindCallMethod())) {
            // Page scripts reach the bridge under the configured name, e.g. a name of app gives
            // app.call(fn, params).
            web.addJavascriptInterface(new CallBridge(), config.getBindCallMethod());
        }
        if (config.isClearCookie()) {
            // The null callback means the removal is not awaited; it completes asynchronously.
            CookieManager.getInstance().removeAllCookies(null);
        }
        if (config.isAddImageLongPress()) {
            web.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long press is consumed only on images; on other targets it falls through
                    // to the web view's default handling.
                    return offerImageSave(web.getHitTestResult());
                }
            });
        }
        // The base class installs the layout first; the findViewById calls below need it.
        super.setContentView(view);
        loadFailView = findViewById(R.id.load_fail);
        findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFailView.setVisibility(View.GONE);
                web.reload();
            }
        });
        initShare();
        initRefresh(web);
        // Bar position 1 appends back and then close to the right container, so back stays left of
        // close there.
        if (config.getNavBar() != null && config.getNavBar().getBarPosition() == 1) {
            ViewGroup right = findViewById(R.id.ll_bar_right);
            for (int id : new int[]{R.id.tv_back, R.id.tv_close}) {
                View control = findViewById(id);
                ((ViewGroup) control.getParent()).removeView(control);
                right.addView(control);
            }
        }
    }

    private void initShare() {
        final WebConfig.Share share = config.getShare();
        // Without a share config wxapi stays null and the share control keeps its layout
        // visibility.
        if (share == null) return;
        wxapi = WXAPIFactory.createWXAPI(this, WeixinPlugin.appId());
        View shareView = findViewById(R.id.tv_share);
        shareView.setVisibility(View.VISIBLE);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing or empty sort order falls back to session then timeline; each entry is
                // a WeChat scene code that also indexes the share_scenes names, so scene 1 shows
                // share_scenes[1].
                final List<Integer> scenes = share.getSortOrder() == null || share.getSortOrder().isEmpty()
                        ? Arrays.asList(SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline)
                        : share.getSortOrder();
                String[] sceneNames = getResources().getStringArray(R.array.share_scenes);
                List<String> names = new ArrayList<>();
                for (int scene : scenes) names.add(sceneNames[scene]);
                // The chosen row's position picks the scene at the same position in scenes.
                new AlertDialog.Builder(WebActivity.this)
                        .setItems(names.toArray(new String[0]), (dialog, which) -> share(share, scenes.get(which)))
                        .show();
            }
        });
    }

    /**
     * Sends the page to a WeChat scene; WeChat's answer comes back through WXEntryActivity's
     * broadcast, which the opener's share receiver hands on.
     */
    private void share(WebConfig.Share share, int scene) {
        // Posted before the request goes out, carrying the chosen scene.
        WebEvent.post(4, scene);
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = share.getWebpageUrl();
        WXMediaMessage message = new WXMediaMessage(page);
        message.title = share.getTitle();
        message.description = share.getDescription();
        if (!TextUtils.isEmpty(share.getThumbData())) {
            // The thumbnail arrives as Base64 text and is decoded to raw bytes.
            message.thumbData = Base64.decode(share.getThumbData(), Base64.DEFAULT);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Each request gets a fresh transaction id.
        req.transaction = UUID.randomUUID().toString();
        req.message = message;
        req.scene = scene;
        wxapi.sendReq(req);
    }

    private void initRefresh(final WebView web) {
        if (!config.isShowRefresh()) return;
        final WebConfig.Refresh refresh = config.getRefresh();
        View control;
        // An icon path takes precedence over a title; icons starting with http load by address,
        // others through FileUtils.getAbsolutePath.
        if (refresh != null && !TextUtils.isEmpty(refresh.getIconPath())) {
            String icon = refresh.getIconPath();
            control = findViewById(R.id.img_refresh);
            Glide.with(this).load(icon.startsWith("http") ? icon : FileUtils.getAbsolutePath(icon)).into((ImageView) control);
        } else {
            TextView text = findViewById(R.id.tv_refresh);
            // Without a title the text control keeps its layout text.
            if (refresh != null && !TextUtils.isEmpty(refresh.getTitle())) {
                text.setText(refresh.getTitle());
                text.setTextColor(Color.parseColor(refresh.getTitleColor()));
                text.setTextSize(refresh.getFontSize());
            }
            control = text;
        }
        control.setVisibility(View.VISIBLE);
        control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No refresh config reloads this page; a url loads that url here; target 1 reloads
                // this page; any other target posts WebEvent 3 for the opener's page.
                if (refresh == null) {
                    web.reload();
                } else if (!TextUtils.isEmpty(refresh.getUrl())) {
                    loadUrl(refresh.getUrl());
                } else if (refresh.getTarget() == 1) {
                    web.reload();
                } else {
                    WebEvent.post(3);
                }
            }
        });
    }

    private boolean offerImageSave(WebView.HitTestResult hit) {
        // Only plain and linked images qualify; for both, getExtra holds the image address.
        if (hit.getType() != WebView.HitTestResult.IMAGE_TYPE
                && hit.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return false;
        }
        final String image = hit.getExtra();
        new AlertDialog.Builder(this)
                .setItems(new String[]{getString(R.string.save_image)}, (dialog, which) -> new Thread(() -> {
                    String result;
                    try {
                        saveImage(image);
                        result = getString(R.string.image_saved);
                    } catch (Exception e) {
                        // The exception message is appended to the failure text.
                        result = getString(R.string.image_save_failed) + e.getMessage();
                    }
                    final String message = result;
                    runOnUiThread(() -> Toast.makeText(WebActivity.this, message, Toast.LENGTH_SHORT).show());
                }).start())
                .show();
        return true;
    }

    /**
     * Writes an http(s) or data: image into the device's pictures.
     */
    private void saveImage(String image) throws IOException {
        byte[] bytes;
        String mime;
        if (image.startsWith("data:")) {
            // For data:image/png;base64,AAAA the mime is image/png, the text between "data:" and
            // the first ';', and the bytes are the Base64 after the first comma.
            mime = image.substring(5, image.indexOf(';'));
            bytes = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT);
        } else {
            URLConnection connection = new URL(image).openConnection();
            // The server's content type becomes the mime as given.
            mime = connection.getContentType();
            try (InputStream in = connection.getInputStream()) {
                bytes = Okio.buffer(Okio.source(in)).readByteArray();
            }
        }
        ContentValues values = new ContentValues();
        // The name is the current time in ms and has no extension.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        // RELATIVE_PATH exists only from Android Q; older versions use the provider's default
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null row from the provider is reported with the image address as the message.
        if (uri == null) throw new IOException(image);
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
    }

    /**
     * Lets the screen's page call a function of the opener's page (WebEvent 6).
     */
    private static class CallBridge {
        /**
         * JavaScript interface methods run on a web view thread, not the main thread; this one
         * only posts the event.
         */
        @JavascriptInterface
        public void call(String function, String params) {
            WebEvent.post(6, function, params);
        }
    }

    private class WebClient extends SystemWebViewClient {
        WebClient(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }

        /**
         * /app_web/&lt;file&gt; is answered with that file when it lies in the live www folder.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Only the path is checked, so any host with an /app_web/ path is served.
            String path = Uri.parse(url).getPath();
            if (path != null && path.startsWith(APP_WEB + "/")) {
                try {
                    // Canonical paths resolve .. segments and links, so the prefix test compares
                    // real locations.
                    File file = new File(path.substring(APP_WEB.length())).getCanonicalFile();
                    String www = new File(StorageUtils.getWwwDir(WebActivity.this)).getCanonicalPath();
                    // The trailing separator keeps a sibling such as www2 from matching; anything
                    // that is not a regular file inside www goes to the engine.
                    if (file.getPath().startsWith(www + File.separator) && file.isFile()) {
                        // The type is guessed from the name, e.g. index.html gives text/html.
                        return new WebResourceResponse(URLConnection.guessContentTypeFromName(file.getName()),
                                "UTF-8", new FileInputStream(file));
                    }
                } catch (IOException e) {
                    // A failure to resolve the paths falls through to the engine's handling.
                    e.printStackTrace();
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // With the fail view enabled, the engine's own error handling is skipped.
            if (config.isShowLoadFailView()) {
                loadFailView.setVisibility(View.VISIBLE);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }
}
