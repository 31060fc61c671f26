/*
 * Coordinates several vendor push SDKs behind one singleton that itself implements IPushClient.
 * init does its work only in the main process: it works out the device maker, registers two in-app
 * broadcast receivers, loads vendor clients by class name through reflection and keeps the ones it
 * finds in a static list. Registration results arrive later as broadcasts that fill a static token
 * map and a static error map, both keyed by channel name. getBindInfo then checks those maps for
 * about one second and reports tokens or errors to every waiting callback. Pass-through messages
 * are forwarded to listeners added by bindPushReceiver, and init must run before connect,
 * getBindInfo or destroy do any work.
 */
package com.zalrevio.library_push_base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zalrevio.library_push_base.base.IPushClient;
import com.zalrevio.library_push_base.bean.BindInfo;
import com.zalrevio.library_push_base.bean.ErrorInfo;
import com.zalrevio.library_push_base.bean.Manufacturer;
import com.zalrevio.library_push_base.bean.PushChannel;
import com.zalrevio.library_push_base.callback.OnBindInfoCallback;
import com.zalrevio.library_push_base.callback.OnPushListener;
import com.zalrevio.library_push_base.callback.OnRegisterListener;
import com.zalrevio.library_push_base.utils.PushReceiver;
import com.zalrevio.library_push_base.utils.RegisterMgr;
import com.zalrevio.library_push_base.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 厂商推送
 */
public class Push implements IPushClient {
    private static final String TAG = "Push";

    // 推送客户端
    private static final List<IPushClient> pushClients = new ArrayList<>();
    // 推送通道
    private static final Map<String, String> pushChannels = new ConcurrentHashMap<>();
    // 推送错误信息
    private static final Map<String, ErrorInfo> pushErrors = new ConcurrentHashMap<>();

    // 绑定信息回调
    private final Set<OnBindInfoCallback> onBindInfoCallbacks = Collections.synchronizedSet(new HashSet<>());
    // 推送消息监听器
    private final Set<OnPushListener> onPushListeners = Collections.synchronizedSet(new HashSet<>());
    // 厂商
    private Manufacturer manufacturer;

    // 通道注册检查
    private Disposable checkChannelDisposable;

    /**
     * The JVM initializes this holder class only on the first getInstance call, so sPush is built
     * once, lazily, and class initialization guards it against races.
     */
    private static class SingletonHolder {
        private static final Push sPush = new Push();
    }

    private Push() {
    }

    public static Push getInstance() {
        return SingletonHolder.sPush;
    }

    @Override
    public void init(Application context) {
        // Outside the main process nothing below runs, so manufacturer stays null and, in a fresh
        // process, pushClients stays empty, which makes getBindInfo log and return.
        if (!Utils.shouldInit(context)) {
            return;
        }

        // The three static collections are emptied so that a second init in the same process
        // rebuilds clients, tokens and errors from scratch.
        pushClients.clear();
        pushChannels.clear();
        pushErrors.clear();

        // 获取厂商名称
        String manufacturerStr;
        if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
            manufacturerStr = Build.MANUFACTURER.trim().toLowerCase();
        } else if (!TextUtils.isEmpty(Build.MODEL)) {
            manufacturerStr = Build.MODEL.trim().toLowerCase();
        } else {
            manufacturerStr = "other";
        }

        // 获取厂商
        try {
            // valueOf matches constant names exactly, and they are lowercase. A maker reported as
            // " Xiaomi" is trimmed and lowercased above to "xiaomi" and maps to
            // Manufacturer.xiaomi, while any unlisted name throws and lands in the catch.
            manufacturer = Manufacturer.valueOf(manufacturerStr);
        } catch (IllegalArgumentException e) {
            // 厂商为other时，实际名称需另行存储
            manufacturer = Manufacturer.other;
            // For example "samsung" gives other with real set to "samsung", which buildBindInfo
            // reports through getReal; real sits on the shared enum constant, so it is
            // process-wide state.
            manufacturer.real = manufacturerStr;
        }

        //注册广播接收者
        RegisterMgr.register(context, new OnRegisterListener() {
            @Override
            public void onSuccess(PushChannel channel, String deviceToken) {
                // Keyed by name(), for example "huawei". A repeated success for the same channel
                // overwrites its token, so the map size counts distinct channels, which
                // getBindInfo compares with pushClients.size().
                pushChannels.put(channel.name(), deviceToken);
            }

            @Override
            public void onFail(PushChannel channel, ErrorInfo errorInfo) {
                // Failures are kept apart from tokens, so a channel that fails and later succeeds
                // appears in both maps.
                pushErrors.put(channel.name(), errorInfo);
            }
        });

        // 消息监听器
        PushReceiver.register(context, new OnPushListener() {
            @Override
            public void onPassThroughMessage(Context context, String message) {
                // Each pass-through broadcast goes to every listener added through
                // bindPushReceiver; with none bound, the message is dropped.
                for (OnPushListener pushListener : onPushListeners) {
                    pushListener.onPassThroughMessage(context, message);
                }
            }
        });

        // 小米通道
        IPushClient xiaomi = Utils.generateInstance("com.zalrevio.push_xiaomi.XiaomiPushClient");
        // Xiaomi is added whenever its class loads, with no isSupport check, so it runs alongside
        // the single vendor channel chosen below.
        if (xiaomi != null) {
            xiaomi.init(context);
            pushClients.add(xiaomi);
        }

        // vivo通道
        IPushClient vivo = Utils.generateInstance("com.zalrevio.push_vivo.VivoPushClient");
        // 华为通道
        IPushClient huawei = Utils.generateInstance("com.zalrevio.push_huawei.HuaweiPushClient");
        // 魅族通道
        IPushClient meizu = Utils.generateInstance("com.zalrevio.push_meizu.MeizuPushClient");
        // oppo通道
        IPushClient oppo = Utils.generateInstance("com.zalrevio.push_oppo.OppoPushClient");

        // At most one of these four is picked, the first that is present and supported in the
        // order huawei, oppo, vivo, meizu. On a Huawei phone with the Xiaomi and Huawei modules
        // present, pushClients ends up holding two clients.
        if (huawei != null && huawei.isSupport(context)) {
            huawei.init(context);
            pushClients.add(huawei);
        } else if (oppo != null && oppo.isSupport(context)) {
            oppo.init(context);
            pushClients.add(oppo);
        } else if (vivo != null && vivo.isSupport(context)) {
            vivo.init(context);
            pushClients.add(vivo);
        } else if (meizu != null && manufacturerStr.equals("meizu") && meizu.isSupport(context)) {
            // 魅族通道仅在魅族手机上启用
            meizu.init(context);
            pushClients.add(meizu);
        }

        // 注册默认通知通道
        Utils.createNotificationChannel(context);
    }

    @Override
    public boolean isSupport(Application context) {
        return true;
    }

    @Override
    public void connect(Activity activity) {
        // pushClients is a final, initialized list, so in practice only the empty check matters;
        // it is empty when init was skipped or no module was found.
        if (pushClients == null || pushClients.isEmpty()) {
            return;
        }
        for (IPushClient client : pushClients) {
            client.connect(activity);
        }
    }

    @Override
    public void destroy() {
        if (pushClients != null && !pushClients.isEmpty()) {
            for (IPushClient client : pushClients) {
                client.destroy();
            }
        }

        // Cancels a pending getBindInfo check, so its callbacks are no longer called.
        if (checkChannelDisposable != null) {
            checkChannelDisposable.dispose();
        }
    }

    /**
     * 获取绑定信息
     */
    public void getBindInfo(final Context context, final OnBindInfoCallback onBindInfoCallback) {
        // The callback is neither stored nor called in this case.
        if (pushClients.size() <= 0) {
            Log.e(TAG, "请检查配置");
            return;
        }

        // 申请通知权限
        for (IPushClient client : pushClients) {
            // IPushClient gives this method an empty default body, so it does something only for
            // clients that override it.
            client.requestNotificationPermission();
        }

        // 添加回调
        onBindInfoCallbacks.add(onBindInfoCallback);

        // interval(0, 1, SECONDS).take(2) emits 0 at once and 1 after one second, then completes.
        // The maps are therefore checked at most twice, and callbacks run on the main thread.
        Observable
                .interval(0, 1, TimeUnit.SECONDS)
                .take(2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // A newer call cancels the older timer, and the older call's callbacks,
                        // still in the shared set, are served by this one.
                        if (checkChannelDisposable != null) {
                            checkChannelDisposable.dispose();
                        }

                        checkChannelDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        Log.d(TAG, "count: " + aLong + ", pushChannels: " + pushChannels.toString());
                        // With Xiaomi and Huawei clients, for example, this holds only once both
                        // tokens are in the map.
                        if (pushClients.size() == pushChannels.size()) {

                            BindInfo bindInfo = buildBindInfo(context);
                            for (final OnBindInfoCallback bindInfoCallback : onBindInfoCallbacks) {
                                bindInfoCallback.onResult(bindInfo);
                            }

                            onBindInfoCallbacks.clear();
                            // Disposing here stops the stream, so onComplete does not report a
                            // second time.
                            checkChannelDisposable.dispose();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                        // This is reached after the second check without every token present. A
                        // placeholder "-1" entry is added so that onError never receives an empty
                        // map.
                        if (pushErrors.isEmpty()) {
                            ErrorInfo errorInfo = new ErrorInfo();
                            errorInfo.setCode("-1");
                            errorInfo.setMessage("未知异常");
                            pushErrors.put("unknown", errorInfo);
                        }

                        // Errors are reported only when no channel succeeded. With two clients and
                        // only the xiaomi token present, onResult gets a map with that one entry,
                        // and the recorded errors are not passed on.
                        if (pushChannels.isEmpty()) {
                            for (final OnBindInfoCallback bindInfoCallback : onBindInfoCallbacks) {
                                bindInfoCallback.onError(pushErrors);
                            }
                            Log.e(TAG, "pushErrors: " + pushErrors.toString());
                        } else {
                            BindInfo bindInfo = buildBindInfo(context);
                            for (final OnBindInfoCallback bindInfoCallback : onBindInfoCallbacks) {
                                bindInfoCallback.onResult(bindInfo);
                            }
                        }

                        // Emptying the set keeps a later call from notifying these callbacks
                        // again.
                        onBindInfoCallbacks.clear();
                    }
                });
    }

    /**
     * 构建绑定信息
     */
    private BindInfo buildBindInfo(Context context) {
        BindInfo bindInfo = new BindInfo();
        bindInfo.setApplicationId(context.getPackageName());
        bindInfo.setManufacturer(manufacturer.getReal());
        // BindInfo stores this reference to the live concurrent map, so later registrations show
        // through it and a later init clears it.
        bindInfo.setPushChannel(pushChannels);

        return bindInfo;
    }

    /**
     * 绑定推送信息
     */
    public void bindPushReceiver(OnPushListener onPushListener) {
        // The set ignores a listener added twice, and it holds each listener until
        // unbindPushReceiver removes it.
        onPushListeners.add(onPushListener);
    }

    /**
     * 解绑推送信息
     */
    public void unbindPushReceiver(OnPushListener onPushListener) {
        onPushListeners.remove(onPushListener);
    }

    /**
     * 获取厂商信息
     */
    public Manufacturer getManufacturer() {
        return manufacturer;
    }

    /**
     * 注册消息通知渠道
     */
    public static void createNotificationChannel(Context context, String channelId, String channelName, String channelDescription, Uri uri) {
        Utils.createNotificationChannel(context, channelId, channelName, channelDescription, uri);
    }
}
