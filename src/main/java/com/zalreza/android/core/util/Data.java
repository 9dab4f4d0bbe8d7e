/*
 * Static JSON helpers: one reads a string that may be absent or null, and the other deep-copies an
 * object by a text round trip.
 */
package com.zalreza.android.core.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers shared by the models and the server requests.
 */
public class Data {
    /**
     * @return the value under key as a string, or null when the key is missing or holds JSON null
     */
    public static String ReadString(JSONObject jo, String key) {
        if (jo == null || key == null || jo.isNull(key))
            return null;
        return jo.optString(key);
    }

    /**
     * @return a separate copy of jo, or null when there is nothing to copy
     */
    public static JSONObject copy(JSONObject jo) {
        if (jo == null)
            return null;
        try {
            // Serialising and re-parsing also separates nested objects and arrays. A parse failure
            // gives null, just like a null input.
            return new JSONObject(jo.toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
