package com.zalrevio.core.utils;

import com.zalrevio.core.MysoftMgr;

import java.io.File;

/**
 * File paths and file operations of the newer plugins.
 */
public class FileManager {
    private static final String FILE_SCHEME = "file://";

    /**
     * A path the page gives: an absolute one stays, a file:// prefix is dropped, and a relative one
     * is taken under the app's files folder. Empty stays empty.
     */
    public static String getAbsolutePath(String path) {
        if (StrUtils.isEmpty(path)) {
            return "";
        }
        if (path.startsWith(FILE_SCHEME)) {
            path = path.substring(FILE_SCHEME.length());
        }
        if (path.startsWith("/")) {
            return path;
        }
        return new File(MysoftMgr.getApplication().getFilesDir(), path).getAbsolutePath();
    }
}
