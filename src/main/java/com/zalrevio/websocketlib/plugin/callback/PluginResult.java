/*
 * Carries a bridge call's result as a Status and a message, with every message converted to text.
 * The constructors convert JSON, numbers, booleans and bytes to strings, and a Status alone takes
 * its text from STATUS_MESSAGES. The status is kept as the enum's ordinal, and keepCallback is a
 * separate flag that callers set and read.
 */
package com.zalrevio.websocketlib.plugin.callback;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One result of a bridge call: a status and its message as text.
 */
public class PluginResult {

    /**
     * The ordinal is the status number stored in each result and also indexes STATUS_MESSAGES.
     * Reordering the constants changes both; a new one must be appended along with its text. For
     * example, INVALID_ACTION is 3 and gives "Invalid action".
     */
    public enum Status {
        OK,
        ERROR,
        JSON_EXCEPTION,
        INVALID_ACTION,
        CLASS_NOT_FOUND_EXCEPTION
    }

    /**
     * Kept in the same order as Status, one entry per constant.
     */
    private static final String[] STATUS_MESSAGES = {
            "OK",
            "Error",
            "JSON error",
            "Invalid action",
            "Class not found"
    };

    private final int status;
    private final String message;
    /**
     * False unless setKeepCallback is called.
     */
    private boolean keepCallback;

    /**
     * A result whose message is its status's own text.
     */
    public PluginResult(Status status) {
        this(status, STATUS_MESSAGES[status.ordinal()]);
    }

    public PluginResult(Status status, String message) {
        this.status = status.ordinal();
        this.message = message;
    }

    public PluginResult(Status status, JSONObject message) {
        // The JSON is turned into text here, so later changes to the object do not reach the
        // result.
        this(status, message.toString());
    }

    public PluginResult(Status status, JSONArray message) {
        this(status, message.toString());
    }

    public PluginResult(Status status, int i) {
        this(status, String.valueOf(i));
    }

    public PluginResult(Status status, float f) {
        this(status, String.valueOf(f));
    }

    public PluginResult(Status status, boolean b) {
        this(status, String.valueOf(b));
    }

    /**
     * Bytes travel as Base64 text.
     */
    public PluginResult(Status status, byte[] data) {
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        this(status, Base64.encodeToString(data, Base64.NO_WRAP));
    }

    public void setKeepCallback(boolean b) {
        this.keepCallback = b;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    /**
     * The ordinal of the Status.
     */
    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
