package com.zalrevio.library_webview.bean;

import org.greenrobot.eventbus.EventBus;

/**
 * A web screen event on EventBus: 1 opened, 2 closed, 3 refresh the opener's page, 4 a share to
 * the WeChat scene args[0], 5 the Alipay order (args[0], none when the page failed), 6 a call of
 * the opener's function args[0] with params args[1].
 */
public class WebEvent {
    public final int code;
    public final Object[] args;

    public WebEvent(int code, Object... args) {
        this.code = code;
        this.args = args;
    }

    public static void post(int code, Object... args) {
        EventBus.getDefault().post(new WebEvent(code, args));
    }
}
