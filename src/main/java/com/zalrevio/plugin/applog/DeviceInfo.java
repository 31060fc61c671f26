/*
 * Takes a one-time snapshot of the app and device for logging: package name, version name, network
 * class, free RAM, free external storage, maker, model and a formatted time. getInstance reads
 * every value from system services at call time. The network stays null, and RAM or storage stay
 * 0, when they cannot be read. The getters only expose this snapshot, which MAppLog serializes
 * with Gson into a device-info log entry.
 */
package com.zalrevio.plugin.applog;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.zalrevio.apploglib.utils.LogDateFormat;
import com.zalrevio.core.utils.SystemHelper;

import java.io.File;

public class DeviceInfo {
    private String appid;
    private String version;
    /**
     * One of WIFI, 2G, 3G, 4G or the system subtype name, or null when nothing is connected or the
     * network is neither Wi-Fi nor mobile.
     */
    private String network;
    /**
     * Bytes of memory the system reports as available.
     */
    private long availableRam;
    /**
     * Free bytes on external storage, or 0 when it is not mounted.
     */
    private long availableRom;
    private String manufacturer;
    private String deviceModel;
    private String time;

    public static DeviceInfo getInstance(Context context) {
        DeviceInfo instance = new DeviceInfo();

        instance.appid = context.getPackageName();
        instance.version = SystemHelper.getVersionName(context);


        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connectivityManager) {
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (null != activeNetInfo && activeNetInfo.isConnected()) {
                // Stays null for connected types other than Wi-Fi and mobile.
                String network = null;
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    network = "WIFI";
                } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Known radio subtypes map to a generation label; any other subtype falls to
                    // the default branch.
                    switch (activeNetInfo.getSubtype()) {
                        // 2G
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN: {
                            network = "2G";
                            break;
                        }
                        // 3G
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP: {
                            network = "3G";
                            break;
                        }
                        // 4G
                        case TelephonyManager.NETWORK_TYPE_LTE: {
                            network = "4G";
                            break;
                        }
                        default:
                            // Unlisted subtypes report the subtype name as given, except three
                            // names that are counted as 3G.
                            network = activeNetInfo.getSubtypeName();
                            if ("TD-SCDMA".equals(network) || "WCDMA".equals(network) || "CDMA2000".equals(network)) {
                                network = "3G";
                            }
                            break;
                    }
                }
                instance.network = network;
            }

        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (null != am) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            // getMemoryInfo fills the passed object in place.
            am.getMemoryInfo(memoryInfo);
            instance.availableRam = memoryInfo.availMem;
        }

        // 获取sdcard的剩余存储空间
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            // Free space is the available block count times the block size; 1000 blocks of 4096
            // bytes give 4,096,000 bytes.
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            instance.availableRom = availCount * blockSize;
        }

        // 设备的制造商
        instance.manufacturer = Build.MANUFACTURER;
        // 获取设备型号
        instance.deviceModel = Build.MODEL;

        instance.time = LogDateFormat.getCurrentFormatTime();

        return instance;
    }

    public String getAppid() {
        return appid;
    }

    public String getVersion() {
        return version;
    }

    public String getNetwork() {
        return network;
    }

    public long getAvailableRam() {
        return availableRam;
    }

    public long getAvailableRom() {
        return availableRom;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getTime() {
        return time;
    }
}
