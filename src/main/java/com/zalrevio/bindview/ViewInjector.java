/*
 * Finds an activity's injector by appending $$Injector to its class name, creates it reflectively
 * and runs it with the activity as both host and root.
 */
package com.zalrevio.bindview;

import android.app.Activity;

import com.zalrevio.bindview.finder.Finder;

/**
 * Runs an activity's X$$Injector class, found by name.
 */
public class ViewInjector {

    @SuppressWarnings("unchecked")
    public static void inject(Activity activity) {
        // For com.a.Main this gives com.a.Main$$Injector.
        String name = activity.getClass().getName() + "$$Injector";
        try {
            Injector<Activity> injector = (Injector<Activity>) Class.forName(name).newInstance();
            injector.inject(activity, activity, new Finder());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // Any lookup or creation failure becomes an unchecked error, so the calling activity
            // stops there.
            throw new IllegalStateException("no injector " + name, e);
        }
    }
}
