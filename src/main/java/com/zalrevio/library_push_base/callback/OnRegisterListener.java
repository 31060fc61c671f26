package com.zalrevio.library_push_base.callback;

import com.zalrevio.library_push_base.bean.ErrorInfo;
import com.zalrevio.library_push_base.bean.PushChannel;

/**
 * 注册监听器
 */
public interface OnRegisterListener {

    /**
     * 注册成功
     */
    void onSuccess(PushChannel pushChannel, String message);

    /**
     * 注册失败
     */
    void onFail(PushChannel pushChannel, ErrorInfo errorInfo);
}
