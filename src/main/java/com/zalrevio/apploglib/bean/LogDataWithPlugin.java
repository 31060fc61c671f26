package com.zalrevio.apploglib.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plugin call or result; stored as one JSON line.
 */
public class LogDataWithPlugin implements LogData {
    private String className;
    private String method;
    private String args;
    private String time;

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * {"className", "method", "args", "time"}; a null args is left out.
     */
    @Override
    public String dataToString() {
        JSONObject json = new JSONObject();
        try {
            json.put("className", className);
            json.put("method", method);
            json.put("args", args);
            json.put("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
