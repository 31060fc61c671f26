package com.zalrevio.core.utils;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.zalrevio.core.base.CallbackWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;

/**
 * Asks for a plugin's missing permissions through Cordova. When all are held the callback runs;
 * a refusal (or a cancelled request) is answered on the call's wrapper with PERMISSION_DENIED_CODE
 * and then told to the callback.
 */
public class PermissionRequester {
    private final SparseArray<Pending> pending = new SparseArray<>();
    private int nextRequestCode;

    public interface Callback {
        void granted();

        /**
         * After the refusal has been answered on the call's wrapper.
         */
        default void denied() {
        }
    }

    private static class Pending {
        final CallbackWrapper wrapper;
        final Callback callback;

        Pending(CallbackWrapper wrapper, Callback callback) {
            this.wrapper = wrapper;
            this.callback = callback;
        }
    }

    public void request(CordovaPlugin plugin, CallbackWrapper wrapper, Callback callback, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!plugin.cordova.hasPermission(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.granted();
            return;
        }
        int requestCode = nextRequestCode++;
        pending.put(requestCode, new Pending(wrapper, callback));
        plugin.cordova.requestPermissions(plugin, requestCode, missing.toArray(new String[0]));
    }

    public void onResult(int requestCode, int[] grantResults) {
        Pending request = pending.get(requestCode);
        if (request == null) {
            return;
        }
        pending.remove(requestCode);
        // A cancelled request (one that overlapped another) gets no results: not granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            request.callback.granted();
        } else {
            request.wrapper.error(CallbackWrapper.PERMISSION_DENIED_CODE, "权限被拒绝");
            request.callback.denied();
        }
    }
}
