package com.zalrevio.core.utils;

import android.content.Context;
import android.view.View;

/**
 * Finds the app's resources by type and name; 0 or a default when one is absent.
 */
public class ResFinder {

    public static int resId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The string's text, or "" when absent.
     */
    public static String string(Context context, String name) {
        int id = resId(context, "string", name);
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * The bool's value, or false when absent.
     */
    public static boolean bool(Context context, String name) {
        int id = resId(context, "bool", name);
        return id != 0 && context.getResources().getBoolean(id);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static int layoutId(Context context, String name) {
        return resId(context, "layout", name);
    }

    public static int viewId(Context context, String name) {
        return resId(context, "id", name);
    }

    public static int mipmapId(Context context, String name) {
        return resId(context, "mipmap", name);
    }

    public static int arrayId(Context context, String name) {
        return resId(context, "array", name);
    }

    public static int drawableId(Context context, String name) {
        return resId(context, "drawable", name);
    }
}
