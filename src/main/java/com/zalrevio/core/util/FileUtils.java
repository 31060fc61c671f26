package com.zalrevio.core.util;

import com.zalrevio.core.utils.FileManager;

import java.io.File;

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

    public static boolean isExistFile(String path) {
        return new File(path).isFile();
    }
}
