/*
 * Receives getBindInfo's outcome on the main thread: onResult with tokens, or onError with errors
 * keyed by channel.
 */
package com.zalrevio.library_push_base.callback;

import com.zalrevio.library_push_base.bean.BindInfo;
import com.zalrevio.library_push_base.bean.ErrorInfo;

import java.util.Map;

/**
 * 绑定信息监听器
 */
public interface OnBindInfoCallback {

    void onResult(BindInfo bindInfo);

    void onError(Map<String, ErrorInfo> errorInfo);
}
