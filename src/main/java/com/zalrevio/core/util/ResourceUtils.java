/*
 * Each lookup hands a resource type and name to ResFinder. The forms without a context resolve
 * against MysoftMgr's application.
 */
package com.zalrevio.core.util;

import android.content.Context;

import com.zalrevio.core.MysoftMgr;
import com.zalrevio.core.utils.ResFinder;

/**
 * Resource ids by name for the older plugins; 0 when the resource is absent.
 */
public class ResourceUtils {

    public static int string(String name) {
        return string(MysoftMgr.getApplication(), name);
    }

    public static int string(Context context, String name) {
        return ResFinder.resId(context, "string", name);
    }

    public static int id(String name) {
        // View ids and layouts use ResFinder's dedicated lookups. Strings and raw files use the
        // generic resId with an explicit type.
        return ResFinder.viewId(MysoftMgr.getApplication(), name);
    }

    public static int layout(String name) {
        return ResFinder.layoutId(MysoftMgr.getApplication(), name);
    }

    public static int raw(String name) {
        return ResFinder.resId(MysoftMgr.getApplication(), "raw", name);
    }
}
