package com.zalrevio.bindview.finder;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Looks up resources and views by name for an injector; the root is the activity being bound.
 */
public class Finder {

    /**
     * The id of the named resource of that type, or 0 when there is none.
     */
    public int resourceId(Object root, String name, String type) {
        Context context = (Context) root;
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public View findView(Object root, String name) {
        return ((Activity) root).findViewById(resourceId(root, name, "id"));
    }

    /**
     * The text of the named string resource, or null when there is none.
     */
    public String string(Object root, String name) {
        int id = resourceId(root, name, "string");
        return id == 0 ? null : ((Context) root).getString(id);
    }
}
