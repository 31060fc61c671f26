/*
 * Stand-in for the Meizu push service SDK, a remote vendor service no registry serves. It lets
 * the app run: support is answered from the device maker, and registration hands a push id made
 * from the app's own id and key to the receiver the manifest declares, as the service would.
 */
package com.meizu.cloud.pushsdk.util;

import android.content.Context;
import android.os.Build;

/**
 * Device checks.
 */
public class MzSystemUtils {

    public static boolean isBrandMeizu(Context context) {
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER) || "meizu".equalsIgnoreCase(Build.BRAND);
    }
}
