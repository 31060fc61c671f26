/*
 * Stand-in for the OPPO HeytapPush service SDK, a remote vendor service no registry serves. It
 * lets the app run: support is answered from the device maker, and registration hands a token
 * made from the app's own key and secret to the callback, as the service would.
 */
package com.heytap.msp.push.callback;

/**
 * The service's answers; responseCode 0 is success.
 */
public interface ICallBackResultService {
    void onRegister(int responseCode, String registerID);

    void onUnRegister(int responseCode);

    void onSetPushTime(int code, String s);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);
}
