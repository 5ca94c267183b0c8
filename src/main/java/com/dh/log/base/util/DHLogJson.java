/*
 * Collects key/value pairs into one org.json object through chained calls and renders it with
 * toJson; log(...) is simply data under the key "log", and a later put with the same key replaces
 * the earlier value.
 */
package com.dh.log.base.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Builds the JSON content of one log record: "log" plus extra data fields.
 */
public final class DHLogJson {

    private final JSONObject json = new JSONObject();

    public static DHLogJson Json() {
        return new DHLogJson();
    }

    public DHLogJson log(String log) {
        return data("log", log);
    }

    public DHLogJson data(String key, String value) {
        try {
            // A JSONException is printed and swallowed, so the chain goes on and the key is just
            // left out.
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public DHLogJson data(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            data(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public String toJson() {
        return json.toString();
    }
}
