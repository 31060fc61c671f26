/*
 * Asks the user for the runtime permissions the MiPush SDK reports as missing, then registers
 * again once they are all held. start launches the activity with the permission names. onCreate
 * keeps only the names still denied, then either re-registers through XiaomiPushClient.reInit and
 * finishes, or shows the system prompt. onRequestPermissionsResult checks each name again and
 * sorts the still-denied ones by whether Android would show a rationale. That sorting decides
 * between re-registering, asking again or giving up.
 */
package com.zalrevio.push_xiaomi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.zalrevio.push_xiaomi.XiaomiPushClient;
import com.zalrevio.push_xiaomi.XiaomiPushReceiver;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {

    private static final int PERMISSION_REQUEST = 1;

    private static final String EXTRA_PERMISSIONS = "extra_permissions";

    public static void start(Context context, String[] permissions){
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        // NEW_TASK is required to start an activity from a non-activity context such as a
        // receiver's. EXCLUDE_FROM_RECENTS keeps this helper out of the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the array that start put into the intent.
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);

        List<String> requestList = new ArrayList<>();
        for (String permission : permissions){
            // Checks against this app's own process and uid, so only permissions it does not yet
            // hold go into the request.
            if (checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_DENIED){
                requestList.add(permission);
            }
        }

        if (requestList.isEmpty()){//all granted
            Log.d(XiaomiPushReceiver.TAG, "onCreate: all granted");
            XiaomiPushClient.reInit(this);
            finish();
        } else {
            Log.d(XiaomiPushReceiver.TAG, "onCreate: request permissions");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(requestList.toArray(new String[0]), PERMISSION_REQUEST);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            List<String> rationalList = new ArrayList<>();
            List<String> adminList = new ArrayList<>();
            for (String permission : permissions) {
                // Each name is checked again instead of reading grantResults. With A and B
                // requested, A granted and B refused, only B is sorted below.
                boolean granted = checkPermission(permission, Process.myPid(), Process.myUid())
                        == PackageManager.PERMISSION_GRANTED;
                if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean shouldShowRequestPermissionRationale
                            = shouldShowRequestPermissionRationale(permission);
                    // Android offers a rationale after a plain refusal but not after "don't ask
                    // again". So rationale names can be asked for again, while the others cannot.
                    if (shouldShowRequestPermissionRationale) {
                        rationalList.add(permission);
                    } else {
                        adminList.add(permission);
                    }
                }
            }
            if (rationalList.isEmpty() && adminList.isEmpty()) {
                Log.d(XiaomiPushReceiver.TAG, "onRequestPermissionsResult: all granted");
                XiaomiPushClient.reInit(this);
                finish();
            } else if (!adminList.isEmpty()){
                Log.d(XiaomiPushReceiver.TAG, "onRequestPermissionsResult: has denied permissions");
                finish();
            } else {
                Log.d(XiaomiPushReceiver.TAG, "onRequestPermissionsResult: has rationale permissions");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Asks again for the rationale names only, after which this method runs again.
                    // The prompt repeats until each name is granted or refused permanently.
                    requestPermissions(rationalList.toArray(new String[0]), PERMISSION_REQUEST);
                }
            }
        }
    }

}
