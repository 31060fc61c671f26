/*
 * Runs an onboarding guide screen for the web layer and stores a guide version number. The "show"
 * action saves the callback context and starts GuideActivity for a result. It then notifies the
 * caller with OPEN_CODE right away, and again with COLSE_CODE once the activity finishes with
 * RESULT_OK. The "updateValue" action writes its first argument to preferences under
 * "guide_version_code".
 */
package com.zalrevio.plugin.guide;

import android.app.Activity;
import android.content.Intent;

import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.util.PrefsUtils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class MGuidePagerPlugin extends MCordovaPlugin {

    private static final String ACTION_SHOW = "show";
    private static final String ACTION_UPDATE_VALUE = "updateValue";
    /**
     * Set only by the "show" action, and read later in onActivityResult, which has no other way to
     * reach the caller.
     */
    private CallbackContext mCallbackContext;
    private static final int OPEN_CODE = 1;
    private static final int COLSE_CODE = 2;

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = true;
        if (ACTION_SHOW.equals(action)){
            mCallbackContext = callbackContext;
            launchGuideActivity();
        }else if (ACTION_UPDATE_VALUE.equals(action)){
            // getInt throws JSONException when the first argument is missing or not numeric, so
            // onExecute exits without calling success.
            int value = args.getInt(0);
            PrefsUtils.putInt(getContext(), "guide_version_code", value);
            success(callbackContext);
        } else {
            ret = false;
        }
        return ret;
    }

    private void launchGuideActivity(){
        Intent intent = new Intent();
        intent.setClass(getContext(), GuideActivity.class);
        // Request code 10014 must match the check in onActivityResult, or the close notice is
        // never sent.
        cordova.startActivityForResult(this, intent, 10014);
        // Sent as soon as the activity is started, before the user has seen or closed the guide.
        callback(OPEN_CODE, mCallbackContext, true);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        L.d(TAG, "requestCode:"+requestCode+", resultCode:"+resultCode);
        // Only a RESULT_OK from this request sends the close notice, so a cancelled guide reports
        // nothing. The notice goes to the context stored by the latest show call.
        if (resultCode == Activity.RESULT_OK && requestCode == 10014) {
            callback(COLSE_CODE,mCallbackContext,true);
        }
    }

}
