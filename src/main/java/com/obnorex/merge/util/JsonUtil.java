package com.obnorex.merge.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

    /**
     * The JSON object in the text, or null when the text is empty or not a JSON object.
     */
    public static JSONObject toObject(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
