package com.zalrevio.core.wxapi;

/**
 * WeChat's answer to a payment; handled as WXEntryActivity handles every answer.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
