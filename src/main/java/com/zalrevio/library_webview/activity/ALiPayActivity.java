package com.zalrevio.library_webview.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevio.library_webview.bean.WebEvent;

/**
 * Loads the payment page of the url extra. When the page hands over the Alipay order (it
 * navigates to an alipays: or alipay: address) that address is posted as WebEvent 5; a page that
 * fails posts WebEvent 5 with no args. Either way the screen closes.
 */
public class ALiPayActivity extends Activity {
    private static final String URL = "url";

    public static void start(Context context, String url) {
        context.startActivity(new Intent(context, ALiPayActivity.class).putExtra(URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("alipays:") || url.startsWith("alipay:")) {
                    WebEvent.post(5, url);
                    finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                WebEvent.post(5);
                finish();
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(URL));
    }
}
