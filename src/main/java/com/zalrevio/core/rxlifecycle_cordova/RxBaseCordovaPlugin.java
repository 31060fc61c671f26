package com.zalrevio.core.rxlifecycle_cordova;

import com.zalrevio.core.base.BaseCordovaPlugin;

import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.PublishSubject;

/**
 * A BaseCordovaPlugin whose streams can be bound to its life: they end when the plugin is
 * destroyed.
 */
public class RxBaseCordovaPlugin extends BaseCordovaPlugin {
    private final PublishSubject<Boolean> destroyed = PublishSubject.create();

    /**
     * Completes the stream when the plugin is destroyed.
     */
    public <T> ObservableTransformer<T, T> bindToLifecycle() {
        return upstream -> upstream.takeUntil(destroyed);
    }

    @Override
    public void onDestroy() {
        destroyed.onNext(true);
        super.onDestroy();
    }
}
