/*
 * Helpers used by Push. shouldInit limits initialization to the main process. generateInstance
 * loads optional vendor clients by class name and returns null when they cannot be created. The
 * two createNotificationChannel overloads register a high-importance channel, either the default
 * one or one from caller-supplied values. wrapRawSoundUri builds a sound URI for the latter.
 */
package com.zalrevio.library_push_base.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class Utils {
    /**
     * 是否需要初始化（仅在主进程中）
     */
    public static boolean shouldInit(Application application) {
        ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            String processName = application.getPackageName();
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : appProcesses) {
                // A process matches only when its pid is ours and its name equals the package
                // name. A secondary process such as "pkg:remote" fails the name check, so
                // shouldInit returns false there, as it also does when ActivityManager is
                // unavailable.
                if (info.pid == myPid && processName.equals(info.processName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 创建实例对象
     */
    public static <T> T generateInstance(String className) {
        T instance = null;
        try {
            Class<?> clazz = Class.forName(className);
            // newInstance needs an accessible no-argument constructor. A missing class, an
            // inaccessible one or one that cannot be instantiated is printed and yields null,
            // which is how Push tells that a vendor module is absent.
            instance = (T) clazz.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return instance;
    }

    /**
     * 创建消息通知通道
     */
    public static void createNotificationChannel(Context context) {
        String channelId = "default_notification";
        String channelName = "默认通知";
        String channelDes = "默认通知";

        // A null uri leaves the sound setting untouched in the overload below.
        createNotificationChannel(context, channelId, channelName, channelDes, null);
    }

    /**
     * 创建消息通知通道
     */
    public static void createNotificationChannel(Context context, String channelId, String channelName, String channelDes, Uri uri) {
        // Notification channels exist only from API 26 (O), so on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDes);
            channel.setShowBadge(true);
            // 设置是否绕过“免打扰”模式
            channel.setBypassDnd(true);
            // 设置锁屏可见性
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // 设置通知发出时，是否闪灯
            channel.enableLights(true);
            //设置通知发出时，是否震动
            channel.enableVibration(true);

            // A custom sound is applied only for a non-null uri, for example one made by
            // wrapRawSoundUri.
            if (uri != null) {
                channel.setSound(uri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * 根据语音名称构造URI
     */
    public static Uri wrapRawSoundUri(Context context, String soundName) {
        String uriValue = String.format("%s://%s/raw/%s",
                ContentResolver.SCHEME_ANDROID_RESOURCE,
                context.getPackageName(),
                soundName);

        Log.d("Utils", "uriString: " + uriValue);
        return Uri.parse(uriValue);
    }
}
