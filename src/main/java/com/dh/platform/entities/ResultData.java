/*
 * Builds a JSON object through chained setters: code, desc and cancel each store one key, and a
 * repeat call replaces the earlier value. toString returns the object's text.
 */
package com.dh.platform.entities;

import org.json.JSONObject;

/**
 * A failure answer for the game: {"code", "desc", "cancel"} as JSON text.
 */
public class ResultData {

    private final JSONObject json = new JSONObject();

    public ResultData code(int code) {
        return put("code", code);
    }

    public ResultData desc(String desc) {
        return put("desc", desc);
    }

    public ResultData cancel(boolean cancel) {
        return put("cancel", cancel);
    }

    /**
     * A failed put is logged and the chain continues with that key unset.
     */
    private ResultData put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
