package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.ValueCallback;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.CoreEvent;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;

import timber.log.Timber;

/**
 * The steps of DaemonActivity's start: the launch page, the finish check and the permissions the
 * config asks for first.
 */
public class DaemonAtyHelper {
    private static final String ASSET_WWW = "file:///android_asset/www/";
    /**
     * The config.xml preference naming the permissions to ask for at start, comma separated.
     */
    private static final String PRIORITY_PERMISSIONS = "prioritypermissions";

    /**
     * Loads the launch page from the live files/www folder (where hot updates land) once it
     * exists; before that from the bundled www, which is then copied there in the background.
     */
    public static void loadUrl(Activity activity, String launchUrl, CompositeDisposable disposables) {
        File www = new File(activity.getFilesDir(), "www");
        if (launchUrl != null && launchUrl.startsWith(ASSET_WWW)) {
            if (www.isDirectory()) {
                launchUrl = "file://" + www.getAbsolutePath() + "/" + launchUrl.substring(ASSET_WWW.length());
            } else {
                Context app = activity.getApplicationContext();
                disposables.add(Completable.fromAction(() -> copyBundledWww(app, www))
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> Timber.d("www copied"), Timber::e));
            }
        }
        ((CordovaActivity) activity).loadUrl(launchUrl);
    }

    /**
     * Copies assets/www into a temporary folder and renames it to www, so a half copy is never
     * taken for the live folder.
     */
    static void copyBundledWww(Context context, File www) throws IOException {
        File tmp = new File(www.getParentFile(), "www_copying");
        IOUtils.delFileOrFolder(tmp);
        copyAssets(context.getAssets(), "www", tmp);
        if (!tmp.renameTo(www)) {
            IOUtils.delFileOrFolder(tmp);
            throw new IOException("can't move " + tmp + " to " + www);
        }
    }

    private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("can't create " + target);
            }
            for (String child : children) {
                copyAssets(assets, path + "/" + child, new File(target, child));
            }
            return;
        }
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("can't create " + parent);
        }
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
            FileManager.write(in, out);
        }
    }

    /**
     * Asks the page for document.readyState every 100 ms and posts CoreEvent 100 "checkClose"
     * once it is "complete". A view that can't run JavaScript counts as finished at once.
     */
    public static void checkWebFinish(View webView, CompositeDisposable disposables) {
        java.lang.reflect.Method evaluate;
        try {
            evaluate = webView.getClass().getMethod("evaluateJavascript", String.class, ValueCallback.class);
        } catch (NoSuchMethodException e) {
            CoreEvent.post(100, "checkClose");
            return;
        }
        ValueCallback<String> onState = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String state) {
                if ("\"complete\"".equals(state)) {
                    CoreEvent.post(100, "checkClose");
                    return;
                }
                ValueCallback<String> again = this;
                disposables.add(Observable.timer(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(t -> evaluate.invoke(webView, "document.readyState", again)));
            }
        };
        try {
            evaluate.invoke(webView, "document.readyState", onState);
        } catch (Exception e) {
            Timber.e(e);
            CoreEvent.post(100, "checkClose");
        }
    }

    /**
     * Requests, with request code 10501, the permissions that the config.xml preference
     * "PriorityPermissions" names and the app does not hold yet.
     */
    public static void priorityPermissions(Activity activity, Map<String, String> preferences) {
        String names = preferences.get(PRIORITY_PERMISSIONS);
        if (StrUtils.isEmpty(names)) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String name : names.split(",")) {
            name = name.trim();
            if (!name.isEmpty() && ContextCompat.checkSelfPermission(activity, name) != PackageManager.PERMISSION_GRANTED) {
                missing.add(name);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 10501);
        }
    }
}
