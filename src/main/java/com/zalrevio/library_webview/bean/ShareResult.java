package com.zalrevio.library_webview.bean;

/**
 * The WeChat answer to a share from the web screen: the share type, WeChat's code (0 ok) and its
 * message.
 */
public class ShareResult {
    private final int shareType;
    private final int code;
    private final String msg;

    public ShareResult(int shareType, int code, String msg) {
        this.shareType = shareType;
        this.code = code;
        this.msg = msg;
    }
}
