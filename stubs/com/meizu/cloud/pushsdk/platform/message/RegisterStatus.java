/*
 * Stand-in for the Meizu push service SDK, a remote vendor service no registry serves. It lets
 * the app run: support is answered from the device maker, and registration hands a push id made
 * from the app's own id and key to the receiver the manifest declares, as the service would.
 */
package com.meizu.cloud.pushsdk.platform.message;

/**
 * The registration result: code "200" with the push id, or the error code and message.
 */
public class RegisterStatus {
    public String code;
    public String message;
    private String pushId;

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    @Override
    public String toString() {
        return "RegisterStatus{code=" + code + ", message=" + message + ", pushId=" + pushId + "}";
    }
}
