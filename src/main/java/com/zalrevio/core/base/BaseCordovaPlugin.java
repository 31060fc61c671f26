package com.zalrevio.core.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.StrUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * Base of the newer plugins: keeps the host activity and the last call's callback, and hands
 * each call to onExecute with its CallbackContext wrapped.
 */
public class BaseCordovaPlugin extends CordovaPlugin {
    protected Activity activity;
    /**
     * The callback of the latest call.
     */
    protected CallbackWrapper callback;
    private final PermissionRequester permissionRequester = new PermissionRequester();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        callback = new CallbackWrapper(this, action, callbackContext);
        pluginLog(true, action, args.toString(), callbackContext.getCallbackId());
        return onExecute(action, args, callback);
    }

    /**
     * Hands a request or a result to MAppLog's plugin log, found by name (core does not import
     * plugins); the level stored by its setConfig decides what is kept.
     */
    void pluginLog(boolean isRequest, String action, String args, String callbackId) {
        try {
            Class.forName("com.zalrevio.plugin.applog.MAppLog")
                    .getMethod("pluginLog", Context.class, boolean.class, String.class, String.class, String.class, String.class)
                    .invoke(null, activity, isRequest, getServiceName(), action, args, callbackId);
        } catch (Exception e) {
            Timber.d("not found MAppLog");
        }
    }

    /**
     * Handles one call; false means the action is unknown.
     */
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        return false;
    }

    /**
     * Cordova's save of plugin state, handed to onSaveInstanceState(Bundle).
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        onSaveInstanceState(state);
        return state;
    }

    /**
     * Cordova's restore of plugin state after the activity was recreated, handed to
     * onRestoreInstanceState(Bundle).
     */
    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        callback = new CallbackWrapper(this, null, callbackContext);
        onRestoreInstanceState(state);
    }

    protected void onSaveInstanceState(Bundle state) {
    }

    protected void onRestoreInstanceState(Bundle state) {
    }

    /**
     * Runs the callback once all the permissions are held, asking Cordova for the missing ones; a
     * refusal answers the wrapper with the permission-denied error.
     */
    protected void requestPermission(CallbackWrapper wrapper, PermissionRequester.Callback callback, String... permissions) {
        permissionRequester.request(this, wrapper, callback, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionRequester.onResult(requestCode, grantResults);
    }

    public void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    /**
     * An RxJava Observer whose errors arrive as text.
     */
    public abstract static class LoadObserver<T> implements Observer<T> {

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onError(Throwable e) {
            onError(StrUtils.transformThrowable(e));
        }

        public abstract void onError(String errorMessage);

        @Override
        public void onComplete() {
        }
    }
}
