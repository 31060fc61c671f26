/*
 * Stand-in for the Meizu push service SDK, a remote vendor service no registry serves. It lets
 * the app run: support is answered from the device maker, and registration hands a push id made
 * from the app's own id and key to the receiver the manifest declares, as the service would.
 */
package com.meizu.cloud.pushsdk.platform.message;

/**
 * A status the service reports.
 */
public class UnRegisterStatus {
    public String code;
    public String message;

    @Override
    public String toString() {
        return "UnRegisterStatus{code=" + code + ", message=" + message + "}";
    }
}
