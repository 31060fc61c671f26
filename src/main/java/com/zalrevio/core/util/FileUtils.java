package com.zalrevio.core.util;

import com.zalrevio.core.utils.FileManager;

/**
 * File helpers of the older plugins.
 */
public class FileUtils {

    /**
     * The same mapping as FileManager.getAbsolutePath.
     */
    public static String getAbsolutePath(String path) {
        return FileManager.getAbsolutePath(path);
    }
}
