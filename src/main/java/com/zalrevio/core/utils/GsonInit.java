/*
 * Wraps one Gson for turning JSON text, or an org.json object through its string form, into a
 * typed class, and objects back into text or a JSONObject.
 */
package com.zalrevio.core.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The app's one Gson instance.
 */
public class GsonInit {
    private static final Gson GSON = new Gson();

    /**
     * Null for empty or malformed text.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            // Gson reports malformed text as a subclass of JsonParseException, so it lands in this
            // catch and is logged rather than thrown.
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            Timber.e(e);
            return null;
        }
    }

    public static <T> T fromJson(JSONObject json, Class<T> clazz) {
        return json == null ? null : fromJson(json.toString(), clazz);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static JSONObject toJSONObject(Object object) throws JSONException {
        return new JSONObject(toJson(object));
    }
}
