package com.zalrevio.plugin.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.library_webview.activity.ALiPayActivity;
import com.zalrevio.library_webview.activity.WebActivity;
import com.zalrevio.plugin.WebViewPlugin;
import com.zalrevio.testutil.AppTestSupport;
import com.zalrevio.testutil.AppTestSupport.Recorder;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
    private ActivityController<DaemonActivity> controller;
    private WebViewPlugin plugin;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        plugin = AppTestSupport.plugin(controller.get(), "WebViewPlugin");
        // the screens the start opened (splash, push permission) are not this test's
        while (started() != null) {
        }
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        AppTestSupport.resetProcessState();
    }

    private Recorder call(String action, String config) throws Exception {
        Recorder recorder = new Recorder();
        plugin.execute(action, new JSONArray().put(new JSONObject(config)), recorder);
        return recorder;
    }

    private Intent started() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    @Test
    public void openShowsTheNavBarAndRelaysOpenThenClose() throws Exception {
        // the web screen reads its settings from the live www folder that the first start fills
        File settings = new File(controller.get().getFilesDir(), "www/android_cordovawebview/config.xml");
        for (int i = 0; i < 100 && !settings.exists(); i++) Thread.sleep(50);

        Recorder open = call("open", "{\"url\": \"https://shop.example.test/list\", \"showFloatReturn\": true, "
                + "\"navBar\": {\"barTitle\": \"订单\", \"barColor\": \"#FF0000\", \"barTitleColor\": \"#00FF00\", "
                + "\"barButtonColor\": \"#0000FF\", \"barFontSize\": 20}}");
        Intent intent = started();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, intent).setup();
        WebActivity activity = web.get();
        assertEquals("[1,\"open\"]", open.lastMessage());
        assertEquals("https://shop.example.test/list", shadowOf(AppTestSupport.findWebView(activity)).getLastLoadedUrl());

        View bar = activity.findViewById(id(activity, "bar"));
        TextView title = activity.findViewById(id(activity, "tv_title"));
        TextView close = activity.findViewById(id(activity, "tv_close"));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(Color.RED, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals("订单", title.getText().toString());
        assertEquals(Color.GREEN, title.getCurrentTextColor());
        assertEquals(Color.BLUE, close.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(id(activity, "img_float_back")).getVisibility());

        close.performClick();
        assertTrue(activity.isFinishing());
        web.pause().stop().destroy();
        assertEquals("[2,\"close\"]", open.lastMessage());
    }

    @Test
    public void invalidConfigsAnswerWhatVaildSays() throws Exception {
        assertEquals("\"打开网页地址不合法\"", call("open", "{\"url\": \"ftp://x\"}").lastMessage());
        assertEquals("\"分享标题不能为空\"", call("open", "{\"url\": \"https://a.test\", "
                + "\"share\": {\"webpageUrl\": \"https://a.test/s\"}}").lastMessage());
        assertEquals("\"Android端暂不支持\"", call("openWithAnimation", "{}").lastMessage());
        assertEquals(null, started());
    }

    @Test
    public void alipayScreenHandsOverTheOrderOrTheError() throws Exception {
        assertEquals("\"url地址不合法\"", call("getAliPayOrderString", "{\"url\": \"alipays://x\"}").lastMessage());

        Recorder order = call("getAliPayOrderString", "{\"url\": \"https://pay.example.test/order/1\"}");
        ActivityController<ALiPayActivity> pay = Robolectric.buildActivity(ALiPayActivity.class, started()).setup();
        WebView page = AppTestSupport.findWebView(pay.get());
        assertEquals("https://pay.example.test/order/1", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertEquals(false, client.shouldOverrideUrlLoading(page, "https://pay.example.test/next"));
        assertTrue(client.shouldOverrideUrlLoading(page, "alipays://platformapi/startApp?orderSuffix=abc"));
        assertTrue(pay.get().isFinishing());
        assertEquals("alipays://platformapi/startApp?orderSuffix=abc", new JSONArray("[" + order.lastMessage() + "]").getString(0));
        pay.pause().stop().destroy();

        Recorder failed = call("getAliPayOrderString", "{\"url\": \"https://pay.example.test/order/2\"}");
        pay = Robolectric.buildActivity(ALiPayActivity.class, started()).setup();
        page = AppTestSupport.findWebView(pay.get());
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net", "https://pay.example.test/order/2");
        assertTrue(failed.lastIsError());
        assertEquals("获取失败,请检查网络或是否是有效的url支付", new JSONObject(failed.lastMessage()).getString("errMsg"));
        pay.pause().stop().destroy();
    }
}
