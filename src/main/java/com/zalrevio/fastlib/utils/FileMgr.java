/*
 * Creates and lists the on-device log files under one root folder. Every directory getter makes
 * its folder exist before returning it, and creators return a new File with a random UUID name
 * that has not been written yet. Listers filter a directory by name pattern and size, so a created
 * file only shows up once more than 10 bytes have been written to it.
 */
package com.zalrevio.fastlib.utils;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings({"WeakerAccess", "unused"})
public class FileMgr {
    // getCrashFiles requires the same prefix that createCrashFile writes, so the two must stay in
    // step.
    private static final String crash_log = "crash_log_";
    // Marks zip archives in the event directory, keeping them apart from the plain UUID-named .txt
    // event files stored beside them.
    private static final String event_log = "event_log_";

    // A regular file already at the path is deleted first, since File.mkdirs returns false when
    // something occupies the path; both boolean results are ignored, so the directory can still be
    // missing afterwards.
    public static void mkdirs(File dir) {
        if (dir.exists() && dir.isFile()) dir.delete();
        if (!dir.exists()) dir.mkdirs();
    }

    public static File getSaveDir(Context context) {
        // getExternalFilesDir gives null when shared storage is unavailable; the fallback then
        // puts "mysoft" in the parent of the internal files directory, which is the app's own data
        // directory.
        File root = context.getExternalFilesDir("mysoft");
        if (root == null) {
            root = new File(context.getFilesDir().getParent(), "mysoft");
        }
        File saveDir = new File(root, "fast");
        mkdirs(saveDir);
        return saveDir;
    }

    public static File getEventDir(Context context) {
        File saveDir = getSaveDir(context);
        File eventDir = new File(saveDir, "event_log");
        mkdirs(eventDir);
        return eventDir;
    }

    public static File createEventFile(Context context) {
        File eventDir = getEventDir(context);
        return new File(eventDir, String.format(Locale.CHINA, "%s.txt", UUID.randomUUID().toString()));
    }

    public static List<File> getEventFiles(Context context) {
        File eventDir = getEventDir(context);
        return Arrays.asList(eventDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Leaves out files of 10 bytes or less, such as ones just created and not yet
                // written.
                return pathname.getName().endsWith(".txt") && pathname.length() > 10;
            }
        }));
    }

    public static File createEventZipFile(Context context) {
        File eventDir = getEventDir(context);
        return new File(eventDir, String.format(Locale.CHINA, "%s%s.zip", event_log, UUID.randomUUID().toString()));
    }

    public static List<File> getEventZipFiles(Context context) {
        File eventDir = getEventDir(context);
        return Arrays.asList(eventDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return name.startsWith(event_log) && name.endsWith(".zip") && pathname.length() > 10;
            }
        }));
    }

    public static File getCrashDir(Context context) {
        File saveDir = getSaveDir(context);
        File crashDir = new File(saveDir, "crash_log");
        mkdirs(crashDir);
        return crashDir;
    }

    public static File createCrashFile(Context context) {
        File crashDir = getCrashDir(context);
        return new File(crashDir, String.format(Locale.CHINA, "%s%s.crash", crash_log, UUID.randomUUID().toString()));
    }

    public static List<File> getCrashFiles(Context context) {
        File crashDir = getCrashDir(context);
        return Arrays.asList(crashDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return name.startsWith(crash_log) && name.endsWith(".crash") && pathname.length() > 10;
            }
        }));
    }

}
