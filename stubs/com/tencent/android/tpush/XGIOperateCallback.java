/*
 * Stand-in for the Tencent XG push service SDK, a remote vendor service no registry serves. It
 * lets the app run: registration hands a token made from the app's own access id and key (the
 * manifest meta-data XG_V2_ACCESS_ID and XG_V2_ACCESS_KEY) to the callback, as the service would;
 * messages and clicks reach the app as the broadcasts named in XGPushManager.
 */
package com.tencent.android.tpush;

/**
 * Told how a registration ended.
 */
public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
