/*
 * Exercises WeixinPlugin and MWeixin as Cordova calls them. weixinPlugin swaps the IWXAPI fields
 * of the plugin and its share handler for recording ones, so requests land in sent. answer hands
 * real SDK responses to the callback screens, which relay them to the waiting Recorder. Actions
 * that send later are awaited with awaitSent, and pay first fetches its order from a
 * MockWebServer. Each test builds a fresh DaemonActivity, and tearDown resets process state.
 */
package com.zalrevio.plugin.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.wxapi.WXEntryActivity;
import com.zalrevio.core.wxapi.WXPayEntryActivity;
import com.zalrevio.plugin.WeixinPlugin;
import com.zalrevio.testutil.AppTestSupport;
import com.zalrevio.testutil.AppTestSupport.Recorder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * WeChat through the real plugins as Cordova calls them. WeChat itself is not on the device: the
 * requests are caught where they reach the SDK's IWXAPI, and WeChat's answers are real SDK
 * response objects handed to the callback screen, as WeChat would deliver them.
 */
@RunWith(RobolectricTestRunner.class)
public class WeixinTest {
    /**
     * A thread-safe list, since awaitSent reads it while requests may be added from other threads.
     */
    private final List<BaseReq> sent = new CopyOnWriteArrayList<>();
    private ActivityController<DaemonActivity> controller;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        AppTestSupport.resetProcessState();
    }

    private WeixinPlugin weixinPlugin() throws Exception {
        WeixinPlugin plugin = AppTestSupport.plugin(controller.get(), "WeixinPlugin");
        // The plugin's own API carries login and pay requests.
        AppTestSupport.setField(plugin, "wxapi", AppTestSupport.recordingApi(sent));
        // Shares go through shareHandler, which holds its own API, so that one is swapped too.
        AppTestSupport.setField(AppTestSupport.getField(plugin, "shareHandler"), "wxapi", AppTestSupport.recordingApi(sent));
        return plugin;
    }

    private static Recorder call(CordovaPlugin plugin, String action, String args) throws Exception {
        Recorder recorder = new Recorder();
        // args is JSON array text; its first element is usually the options object.
        plugin.execute(action, new JSONArray(args), recorder);
        return recorder;
    }

    private void awaitSent(int count) throws InterruptedException {
        // Up to 200 rounds of idling and a 25 ms sleep, about five seconds; the count must then
        // match exactly, so extra requests fail as well.
        for (int i = 0; i < 200 && sent.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(count, sent.size());
    }

    private static void answer(Class<? extends WXEntryActivity> screen, com.tencent.mm.opensdk.modelbase.BaseResp resp) {
        // Built without an intent; the response goes straight to onResp.
        ActivityController<? extends WXEntryActivity> entry = Robolectric.buildActivity(screen).setup();
        entry.get().onResp(resp);
        // The callback screen finishes after handling the answer.
        assertTrue(entry.get().isFinishing());
        // Idling runs the posted relay so the Recorder has its result before the screen is
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        entry.pause().stop().destroy();
    }

    @Test
    public void loginSendsItsRequestAndGetsWeChatsAnswer() throws Exception {
        WeixinPlugin plugin = weixinPlugin();
        // isInstalled answers "0" here, yet login below still sends its request.
        assertEquals("0", call(plugin, "isInstalled", "[]").lastMessage());
        Recorder login = call(plugin, "login", "[{\"scope\": \"snsapi_userinfo\", \"state\": \"s1\"}]");
        // The login request is in sent right away, with no waiting.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "auth-code";
        resp.state = "s1";
        // The result carries the code and the state s1 back to the caller.
        answer(WXEntryActivity.class, resp);
        JSONObject result = new JSONObject(login.lastMessage());
        assertEquals("auth-code", result.getString("code"));
        assertEquals("s1", result.getString("state"));
    }

    @Test
    public void shareSendsTheMessageAndAFailedAnswerIsAnError() throws Exception {
        WeixinPlugin plugin = weixinPlugin();
        // The second argument 1 chooses the timeline scene.
        Recorder share = call(plugin, "shareText", "[{\"text\": \"你好\"}, 1]");
        awaitSent(1);
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("你好", ((WXTextObject) req.message.mediaObject).text);

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = -2;
        resp.errStr = "用户取消";
        // errCode -2 with its errStr reaches the share as an error that keeps errCode -2.
        answer(WXEntryActivity.class, resp);
        assertTrue(share.lastIsError());
        assertEquals(-2, new JSONObject(share.lastMessage()).getInt("errCode"));
    }

    @Test
    public void payTakesTheOrderFromTheServerAndSendsAPayReq() throws Exception {
        MockWebServer server = new MockWebServer();
        // Two answers queued in order: the first call gets a success with the order fields, the
        // second gets success false with an errmsg.
        server.enqueue(new MockResponse().setBody("{\"errcode\": 0, \"data\": {\"success\": true, \"mch_id\": \"m1\", "
                + "\"prepay_id\": \"p1\", \"nonce_str\": \"n1\", \"timestamp\": \"1700000000\", \"app_sign\": \"sig\"}}"));
        server.enqueue(new MockResponse().setBody("{\"errcode\": 0, \"errmsg\": \"订单已关闭\", \"data\": {\"success\": false}}"));
        server.start();
        WeixinPlugin plugin = weixinPlugin();
        String url = server.url("/order").toString();

        Recorder pay = call(plugin, "pay", new JSONArray().put(url).put("{\"goods\": 1}").toString());
        awaitSent(1);
        PayReq req = (PayReq) sent.get(0);
        // appId comes from the app's configuration, not from the server answer.
        assertEquals("wx0000000000000000", req.appId);
        assertEquals("m1", req.partnerId);
        assertEquals("p1", req.prepayId);
        // packageValue is the fixed Sign=WXPay, and sign is the server's app_sign.
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("sig", req.sign);
        // The second argument is posted as the request body unchanged.
        assertEquals("{\"goods\": 1}", server.takeRequest().getBody().readUtf8());

        com.tencent.mm.opensdk.modelpay.PayResp resp = new com.tencent.mm.opensdk.modelpay.PayResp();
        resp.errCode = 0;
        resp.prepayId = "p1";
        answer(WXPayEntryActivity.class, resp);
        // A successful payment answers its prepayId as a JSON string.
        assertEquals("\"p1\"", pay.lastMessage());

        Recorder closed = call(plugin, "pay", new JSONArray().put(url).put("{}").toString());
        // This call sends nothing to WeChat, so it polls the Recorder instead of awaitSent.
        for (int i = 0; i < 200 && closed.results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // success false turns the server's errmsg into errMsg, although errcode is 0.
        assertEquals("订单已关闭", new JSONObject(closed.lastMessage()).getString("errMsg"));
        server.shutdown();
    }

    @Test
    public void parameterErrorsAreAnsweredBeforeAnythingIsSent() throws Exception {
        WeixinPlugin plugin = weixinPlugin();
        // Empty text, a missing url and a missing userName are each refused with a message naming
        // the field.
        assertEquals("text不能为空", new JSONObject(call(plugin, "shareText", "[{\"text\": \"\"}]").lastMessage()).getString("errMsg"));
        assertEquals("url不能为空", new JSONObject(call(plugin, "shareImage", "[{}]").lastMessage()).getString("errMsg"));
        assertEquals("userName不能为空", new JSONObject(call(plugin, "launchMiniProgram", "[{\"path\": \"/p\"}]").lastMessage()).getString("errMsg"));
        assertTrue(sent.isEmpty());
    }

    @Test
    public void mweixinGetsItsResultsAsBroadcasts() throws Exception {
        // MWeixin keeps its own API; no recording one is swapped in.
        CordovaPlugin mweixin = AppTestSupport.plugin(controller.get(), "MWeixin");
        assertEquals("0", call(mweixin, "isInstalled", "[]").lastMessage());
        Recorder login = call(mweixin, "login", "[{\"scope\": \"snsapi_userinfo\", \"state\": \"m\"}]");
        // an installed check while the login awaits its answer leaves the answer to the login
        call(mweixin, "isInstalled", "[]");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "mw-code";
        answer(WXEntryActivity.class, resp);
        // The code is the login Recorder's first result, so the isInstalled call in between did
        // not take the login's answer.
        assertEquals("mw-code", new JSONObject(login.results.get(0).getMessage()).getString("code"));

        Recorder mini = call(mweixin, "launchMiniProgram", "[{\"userName\": \"gh_1\"}]");
        com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram.Resp failed = new com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram.Resp();
        failed.errCode = -4;
        failed.errStr = "拒绝";
        // errCode -4 with its errStr reaches the mini-program call as an error.
        answer(WXEntryActivity.class, failed);
        assertTrue(mini.lastIsError());
        JSONObject error = new JSONObject(mini.lastMessage());
        assertEquals(-4, error.getInt("errCode"));
        assertEquals("拒绝", error.getString("errMsg"));
        // The mini-program failure did not reach the login's callback.
        assertFalse(login.lastIsError());
    }
}
