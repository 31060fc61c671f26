package com.zalrevio.plugin.weixin;

/**
 * A WeChat result on EventBus: type 1 login, 2 mini program, 3 share, 4 pay; code 0 is success;
 * resp is the login JSON (JSONObject) or a text.
 */
public class WeixinEvent {
    private final int type;
    private final int code;
    private final Object resp;

    public WeixinEvent(int type, int code, Object resp) {
        this.type = type;
        this.code = code;
        this.resp = resp;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public Object getResp() {
        return resp;
    }
}
