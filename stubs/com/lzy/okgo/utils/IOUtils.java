/*
 * Stand-in for the OkGo HTTP library (com.lzy.okgo): file and stream helpers.
 */
package com.lzy.okgo.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Closing streams and making or deleting files and folders.
 */
public class IOUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static boolean createFolder(String path) {
        return path != null && createFolder(new File(path));
    }

    /**
     * Makes the folder (a file standing in its place is deleted); true when it exists afterwards.
     */
    public static boolean createFolder(File folder) {
        if (folder == null) return false;
        if (folder.isFile()) {
            folder.delete();
        }
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * Makes an empty file with its parent folders; true when it exists afterwards.
     */
    public static boolean createFile(File file) {
        if (file == null) return false;
        if (file.isDirectory()) {
            delFileOrFolder(file);
        }
        if (file.exists()) return true;
        try {
            createFolder(file.getParentFile());
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean delFileOrFolder(File file) {
        if (file == null || !file.exists()) return false;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delFileOrFolder(child);
            }
        }
        return file.delete();
    }
}
