package com.zalrevio.core.utils;

import com.zalrevio.core.MysoftMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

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

    /**
     * Copies a file, or a folder with everything in it, to dest; a missing source copies nothing.
     */
    public static void copy(File source, File dest) throws IOException {
        if (source.isDirectory()) {
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("can't create " + dest);
            }
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(dest, child.getName()));
                }
            }
        } else if (source.isFile()) {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
                write(in, out);
            }
        }
    }

    /**
     * Unpacks the zip into dir, over what is there; false when it is no readable zip.
     */
    public static boolean unZip(File zip, File dir) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    write(in, out);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void write(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
