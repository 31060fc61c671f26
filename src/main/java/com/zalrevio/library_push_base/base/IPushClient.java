package com.zalrevio.library_push_base.base;

import android.app.Activity;
import android.app.Application;

/**
 * 厂商推送接口
 */
public interface IPushClient {
    /**
     * 初始化
     */
    void init(Application context);

    /**
     * 是否支持
     */
    boolean isSupport(Application context);

    /**
     * 启动服务（可选操作）
     */
    void connect(Activity activity);

    /**
     * 请求通知权限（可选操作）
     */
    default void requestNotificationPermission(){};

    /**
     * 销毁服务
     */
    void destroy();
}
