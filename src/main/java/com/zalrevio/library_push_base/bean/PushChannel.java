/*
 * Channels whose name() is the key in Push's token and error maps.
 */
package com.zalrevio.library_push_base.bean;

/**
 * 推送渠道
 */
public enum PushChannel {
    xiaomi,
    huawei,
    meizu,
    oppo,
    vivo,
}
