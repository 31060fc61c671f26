/*
 * Opens web screens through WebViewPlugin the way the page would: each test sends a JSON config
 * with call, pops the started intent with started, and builds WebActivity or ALiPayActivity from
 * it. It then drives the screen's views, WebView clients and WeChat answers, and checks what
 * reaches the opener's Recorder. The opener is a DaemonActivity built in setUp, whose
 * started-activity queue is drained first so each test sees only its own screens. Tests that load
 * pages first wait in awaitWww until the start has filled the www folder, since the web screen
 * reads its settings there. Each test destroys the screens it builds, and tearDown resets process
 * state.
 */
package com.zalrevio.plugin.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.wxapi.WXEntryActivity;
import com.zalrevio.library_webview.activity.ALiPayActivity;
import com.zalrevio.library_webview.activity.WebActivity;
import com.zalrevio.plugin.WebViewPlugin;
import com.zalrevio.testutil.AppTestSupport;
import com.zalrevio.testutil.AppTestSupport.Recorder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * One opener per test; its WebView also receives the JavaScript that screens forward to it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
    /**
     * The opening activity; its shadow records the screens the plugin starts.
     */
    private ActivityController<DaemonActivity> controller;
    /**
     * Looked up on the opener by feature name, so its callbacks go to the Recorders the tests
     * pass.
     */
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

    /**
     * The plugin reads the config as the first element of a one-element argument array.
     */
    private Recorder call(String action, String config) throws Exception {
        Recorder recorder = new Recorder();
        plugin.execute(action, new JSONArray().put(new JSONObject(config)), recorder);
        return recorder;
    }

    private Intent started() {
        // Each call pops one intent from the opener's queue and returns null once it is empty,
        // which setUp's loop relies on.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private static int id(Activity activity, String name) {
        // Looks ids up by name at run time; an unknown name gives 0.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * The web screen reads its settings from the live www folder that the first start fills.
     */
    private File awaitWww() throws InterruptedException {
        // config.xml is the marker; its folder holds cordova.js and is what this returns.
        File settings = new File(controller.get().getFilesDir(), "www/android_cordovawebview/config.xml");
        // Waits about five seconds at most without failing; a later step fails if the folder is
        // still absent.
        for (int i = 0; i < 100 && !settings.exists(); i++) Thread.sleep(50);
        return settings.getParentFile();
    }

    private ActivityController<WebActivity> openScreen() {
        Intent intent = started();
        // Fails unless the next started screen is WebActivity, then builds it with that intent so
        // it reads the same config.
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    @Test
    public void openShowsTheNavBarAndRelaysOpenThenClose() throws Exception {
        awaitWww();
        // Red bar, green title, blue buttons and size 20; showFloatReturn asks for the floating
        // return button.
        Recorder open = call("open", "{\"url\": \"https://shop.example.test/list\", \"showFloatReturn\": true, "
                + "\"navBar\": {\"barTitle\": \"订单\", \"barColor\": \"#FF0000\", \"barTitleColor\": \"#00FF00\", "
                + "\"barButtonColor\": \"#0000FF\", \"barFontSize\": 20}}");
        ActivityController<WebActivity> web = openScreen();
        WebActivity activity = web.get();
        // The open event is type 1, sent once the screen exists.
        assertEquals("[1,\"open\"]", open.lastMessage());
        assertEquals("https://shop.example.test/list", shadowOf(AppTestSupport.findWebView(activity)).getLastLoadedUrl());
        // a secure page loads no plain HTTP scripts or frames
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, AppTestSupport.findWebView(activity).getSettings().getMixedContentMode());

        View bar = activity.findViewById(id(activity, "bar"));
        TextView title = activity.findViewById(id(activity, "tv_title"));
        TextView close = activity.findViewById(id(activity, "tv_close"));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // #FF0000 parses to Color.RED, so the bar background is a ColorDrawable of exactly that
        // value.
        assertEquals(Color.RED, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals("订单", title.getText().toString());
        assertEquals(Color.GREEN, title.getCurrentTextColor());
        // barButtonColor colours the close button's text.
        assertEquals(Color.BLUE, close.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(id(activity, "img_float_back")).getVisibility());

        // Clicking close finishes the screen; the close event is checked only after destroy.
        close.performClick();
        assertTrue(activity.isFinishing());
        web.pause().stop().destroy();
        // Destroying the screen sends close as type 2 to the opener.
        assertEquals("[2,\"close\"]", open.lastMessage());
    }

    @Test
    public void progressHideWithoutANavBarKeepsTheProgressBarGone() throws Exception {
        awaitWww();
        call("open", "{\"url\": \"https://shop.example.test/list\", \"progressHide\": true}");
        ActivityController<WebActivity> web = openScreen();
        WebActivity activity = web.get();
        View progress = activity.findViewById(id(activity, "progress"));
        // Without navBar the bar stays hidden.
        assertEquals(View.GONE, activity.findViewById(id(activity, "bar")).getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        WebView page = AppTestSupport.findWebView(activity);
        // Feeds 30 percent straight to the chrome client; progressHide keeps the bar gone anyway.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 30);
        assertEquals(View.GONE, progress.getVisibility());
        web.pause().stop().destroy();
    }

    @Test
    public void shareSendsTheChosenSceneToWeChatAndItsAnswerReachesTheOpener() throws Exception {
        awaitWww();
        Recorder open = call("open", "{\"url\": \"https://shop.example.test/item\", \"share\": {\"title\": \"好物\", "
                + "\"webpageUrl\": \"https://shop.example.test/item\", \"description\": \"限时\", "
                + "\"thumbData\": \"AQID\", \"sortOrder\": [1, 2]}}");
        ActivityController<WebActivity> web = openScreen();
        WebActivity activity = web.get();
        List<BaseReq> sent = new CopyOnWriteArrayList<>();
        // Swaps the screen's WeChat API for one that stores each request in sent instead of
        // reaching WeChat.
        AppTestSupport.setField(activity, "wxapi", AppTestSupport.recordingApi(sent));

        assertEquals(View.VISIBLE, activity.findViewById(id(activity, "bar")).getVisibility());
        // The share button is in the bar, which share makes visible even without navBar.
        activity.findViewById(id(activity, "tv_share")).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[朋友圈, 收藏]", Arrays.toString(dialog.getItems()));
        // The first item sends a SendMessageToWX request for the timeline scene.
        dialog.clickOnItem(0);
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://shop.example.test/item", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("好物", req.message.title);
        assertArrayEquals(new byte[]{1, 2, 3}, req.message.thumbData);

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = 0;
        // WeChat's answer goes to the callback screen; idling lets the posted relay reach the
        // opener.
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class).setup();
        entry.get().onResp(resp);
        shadowOf(Looper.getMainLooper()).idle();
        entry.pause().stop().destroy();
        // Relayed as type 4 with shareType 1 and WeChat's code 0 inside a JSON string.
        assertEquals("[4,\"{\\\"shareType\\\":1,\\\"code\\\":0}\"]", open.lastMessage());
        web.pause().stop().destroy();
    }

    @Test
    public void screenOptionsReachTheOpenersPageOrTheScreen() throws Exception {
        awaitWww();
        // refresh with target 2: the opener refreshes its own way
        Recorder open = call("open", "{\"url\": \"https://shop.example.test/list\", \"isShowRefresh\": true, "
                + "\"refresh\": {\"title\": \"更新\", \"target\": 2}, \"bindCallMethod\": \"shopBridge\", "
                + "\"showLoadFailView\": true}");
        ActivityController<WebActivity> web = openScreen();
        WebActivity activity = web.get();
        TextView refresh = activity.findViewById(id(activity, "tv_refresh"));
        // refresh.title sets the refresh button's text.
        assertEquals("更新", refresh.getText().toString());
        refresh.performClick();
        // With target 2 the click is relayed to the opener as type 3 instead of reloading the
        // screen.
        assertEquals("[3,\"refresh\"]", open.lastMessage());

        // the screen's page calls a function of the opener's page
        WebView page = AppTestSupport.findWebView(activity);
        // bindCallMethod names the JavaScript interface that the screen's WebView exposes.
        Object bridge = shadowOf(page).getJavascriptInterface("shopBridge");
        Method callMethod = bridge.getClass().getMethod("call", String.class, String.class);
        // Lets reflection call the method even when the interface's class is not public.
        callMethod.setAccessible(true);
        callMethod.invoke(bridge, "app.cart.reload", "{\"id\":7}");
        // The call lands in the opener's WebView as a javascript: URL.
        String js = shadowOf(AppTestSupport.findWebView(controller.get())).getLastLoadedUrl();
        // The URL ends with the function name and an array holding the argument as a JSON string:
        // {"id":7} becomes "{\"id\":7}".
        assertTrue(js, js.startsWith("javascript:") && js.endsWith("(\"app.cart.reload\",[\"{\\\"id\\\":7}\"])"));

        // a failed load shows the fail view instead of Cordova's dialog; reload hides it
        View failView = activity.findViewById(id(activity, "load_fail"));
        // Error -2 with a description and the failing URL, the older onReceivedError form.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net", "https://shop.example.test/list");
        assertEquals(View.VISIBLE, failView.getVisibility());
        // showLoadFailView keeps Cordova's error dialog from opening.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.findViewById(id(activity, "btn_reload")).performClick();
        // Reload hides the fail view again.
        assertEquals(View.GONE, failView.getVisibility());
        web.pause().stop().destroy();
    }

    /**
     * The text a request of the page gets, or null when it gets none (Cordova's own answer to an
     * address it does not allow has no data).
     */
    private static String served(WebViewClient client, WebView page, String path) {
        // Every path is resolved against the same https origin as the opened page.
        WebResourceResponse response = client.shouldInterceptRequest(page, "https://shop.example.test" + path);
        // No response and a response with null data both give null; the \A delimiter makes Scanner
        // read the whole stream as one token.
        return response == null || response.getData() == null
                ? null : new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void appWebRequestsAreAnsweredFromTheWwwFolderOnly() throws Exception {
        File folder = awaitWww();
        call("open", "{\"url\": \"https://shop.example.test/list\"}");
        ActivityController<WebActivity> web = openScreen();
        WebView page = AppTestSupport.findWebView(web.get());
        WebViewClient client = shadowOf(page).getWebViewClient();

        // The script the screen injects to load cordova.js; its source path starts at /app_web.
        String script = web.get().getCode4loadCordovaJS();
        // Cuts from /app_web through cordova.js, the path the page itself would request.
        String src = script.substring(script.indexOf("/app_web"), script.indexOf("cordova.js") + "cordova.js".length());
        String served = served(client, page, src);
        String bundled = new Scanner(new File(folder, "cordova.js"), "UTF-8").useDelimiter("\\A").next();
        // The served text must equal the cordova.js in the www folder.
        assertEquals(bundled, served);
        assertTrue(served.contains("cordova"));

        // a real file beside the www folder, asked for directly and through ".."
        File secret = new File(folder.getParentFile().getParentFile(), "secret.txt");
        java.nio.file.Files.write(secret.toPath(), "token".getBytes("UTF-8"));
        // An absolute path under /app_web that leaves www gets no data.
        assertNull(served(client, page, "/app_web" + secret));
        // The same file reached with .. from inside www gets none either.
        assertNull(served(client, page, "/app_web" + folder + "/../../secret.txt"));
        web.pause().stop().destroy();
    }

    @Test
    public void invalidConfigsAnswerWhatVaildSays() throws Exception {
        // Refused configs answer a JSON string message at once; an ftp address is not accepted.
        assertEquals("\"打开网页地址不合法\"", call("open", "{\"url\": \"ftp://x\"}").lastMessage());
        // A share without a title is refused.
        assertEquals("\"分享标题不能为空\"", call("open", "{\"url\": \"https://a.test\", "
                + "\"share\": {\"webpageUrl\": \"https://a.test/s\"}}").lastMessage());
        // openWithAnimation is refused on Android.
        assertEquals("\"Android端暂不支持\"", call("openWithAnimation", "{}").lastMessage());
        // None of the refused calls started a screen.
        assertEquals(null, started());
    }

    @Test
    public void alipayScreenHandsOverTheOrderOrTheError() throws Exception {
        // An alipays address given as the page URL is refused.
        assertEquals("\"url地址不合法\"", call("getAliPayOrderString", "{\"url\": \"alipays://x\"}").lastMessage());

        Recorder order = call("getAliPayOrderString", "{\"url\": \"https://pay.example.test/order/1\"}");
        // The accepted call starts ALiPayActivity, which loads the given URL.
        ActivityController<ALiPayActivity> pay = Robolectric.buildActivity(ALiPayActivity.class, started()).setup();
        WebView page = AppTestSupport.findWebView(pay.get());
        assertEquals("https://pay.example.test/order/1", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Ordinary https navigation returns false, so the WebView keeps loading it.
        assertEquals(false, client.shouldOverrideUrlLoading(page, "https://pay.example.test/next"));
        // An alipays link is caught, ends the screen and becomes the caller's answer.
        assertTrue(client.shouldOverrideUrlLoading(page, "alipays://platformapi/startApp?orderSuffix=abc"));
        assertTrue(pay.get().isFinishing());
        // The message is a JSON string; wrapping it in brackets lets JSONArray unquote it.
        assertEquals("alipays://platformapi/startApp?orderSuffix=abc", new JSONArray("[" + order.lastMessage() + "]").getString(0));
        pay.pause().stop().destroy();

        Recorder failed = call("getAliPayOrderString", "{\"url\": \"https://pay.example.test/order/2\"}");
        pay = Robolectric.buildActivity(ALiPayActivity.class, started()).setup();
        page = AppTestSupport.findWebView(pay.get());
        // A load error on the pay screen answers an error instead of an order string.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net", "https://pay.example.test/order/2");
        assertTrue(failed.lastIsError());
        assertEquals("获取失败,请检查网络或是否是有效的url支付", new JSONObject(failed.lastMessage()).getString("errMsg"));
        pay.pause().stop().destroy();
    }
}
