package com.zalrevio.core.util;

import android.content.Context;

import java.io.File;

/**
 * Storage places of the older code.
 */
public class StorageUtils {

    /**
     * The app's live web folder, files/www (where a hot update is swapped in).
     */
    public static String getWwwDir(Context context) {
        return new File(context.getFilesDir(), "www").getAbsolutePath();
    }
}
