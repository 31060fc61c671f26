package com.zalrevio.core.utils;

/**
 * Creates the typed preference classes (such as AppPrefs).
 */
public class PrefsHelper {

    public static <T> T getPrefs(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a public no-arg constructor", e);
        }
    }
}
