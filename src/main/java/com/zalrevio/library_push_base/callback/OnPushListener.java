package com.zalrevio.library_push_base.callback;

import android.content.Context;

/**
 * 推送消息监听器
 */
public interface OnPushListener {
    /**
     * 处理透传消息
     */
    void onPassThroughMessage(Context context, String message);
}
