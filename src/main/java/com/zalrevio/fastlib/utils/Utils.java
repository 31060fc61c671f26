/*
 * Static helpers for the logging code. A shared Gson instance handles JSON conversion; the
 * network, package and channel lookups return false or an empty string instead of throwing. The
 * class also captures stack traces as text, finds a process name by pid and counts threads.
 */
package com.zalrevio.fastlib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.google.gson.Gson;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings({"unused", "WeakerAccess", "ConstantConditions"})
public class Utils {
    // This one Gson instance serves every toJson and fromJson call.
    private static final Gson sGson = new Gson();

    /**
     * 校验网络是否可用
     */
    public static boolean isNetworkValid(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                // Needs an active network that both reports connected and has state CONNECTED; a
                // missing service or no active network gives false.
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String toJson(Object obj) {
        return sGson.toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return sGson.fromJson(json, classOfT);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    // The channel comes from a static getChannel(Context) found by reflection, so this class has
    // no compile-time dependency on that helper. Any lookup or invocation failure gives "", and so
    // does one specific sentinel string returned by the helper.
    public static String getChannel(Context context) {
        try {
            Class<?> utilsClass = Class.forName("com.zalrevio.core.utils.SystemHelper");
            Method method = utilsClass.getMethod("getChannel", Context.class);
            String channel = (String) method.invoke(null, context);
            return "未配置渠道".equals(channel) ? "" : channel;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getStackTraceInfo(Throwable throwable) {
        PrintWriter pw = null;
        StringWriter writer = new StringWriter();
        try {
            pw = new PrintWriter(writer);
            // Printing into a StringWriter captures the whole trace, causes included, as a single
            // string.
            throwable.printStackTrace(pw);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
        return writer.toString();
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Returns the name of the first running process with a matching pid, or "" when none
            // matches.
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return "";
    }

    /**
     * @return 第一个是总数，第二个是创建出来的线程数
     */
    public static Pair<Integer, Integer> getThreadCount() {
        ThreadGroup rtgrp = Thread.currentThread().getThreadGroup();
        ThreadGroup ptgrp;

        // walk up to the root thread group
        while (rtgrp != null && (ptgrp = rtgrp.getParent()) != null)
            rtgrp = ptgrp;

        Thread[] tarray = null;
        if (rtgrp != null) {
            // activeCount is only an estimate, so the array gets twice that many slots as
            // headroom. enumerate fills it recursively, and the copy trims it to the n entries
            // written: an estimate of 12 gives 24 slots, 14 filled, and a result of length 14.
            tarray = new Thread[rtgrp.activeCount() << 1];
            int n = rtgrp.enumerate(tarray);

            Thread[] more_array = new Thread[n];
            System.arraycopy(tarray, 0, more_array, 0, n);
            tarray = more_array;
        }

        int counts = 0;
        if (tarray != null) {
            for (Thread thread : tarray) {
                // Threads created without an explicit name are named "Thread-" plus a number, so
                // this counts the unnamed threads.
                if (thread.getName().startsWith("Thread-")) {
                    counts++;
                }
            }
        }

        return new Pair<>(tarray == null ? 0 : tarray.length, counts);
    }

}
