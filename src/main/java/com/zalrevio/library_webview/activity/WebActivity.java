package com.zalrevio.library_webview.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.library_webview.bean.WebConfig;
import com.zalrevio.library_webview.bean.WebEvent;

import cl.kunder.webview.WebViewActivity;

/**
 * The web screen opened from a WebConfig: WebViewActivity reads the config's fields from the
 * "param" extra. Opening and closing are posted as WebEvent 1 and 2.
 */
public class WebActivity extends WebViewActivity {

    public static void start(Context context, WebConfig config) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", config.getUrl());
        intent.putExtra("param", GsonInit.toJson(config));
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebEvent.post(1);
    }

    @Override
    public void onDestroy() {
        WebEvent.post(2);
        super.onDestroy();
    }
}
