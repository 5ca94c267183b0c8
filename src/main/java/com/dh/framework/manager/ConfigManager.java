/*
 * Fetches the dynamic settings and copies every top-level field of the returned JSON object into
 * CacheManager, which keeps each value in memory and saves it to SharedPreferences. The URL comes
 * from DHUrl under "dynamicConfig"; without one nothing is requested. A failed request or a body
 * that is not a JSON object is only logged, so values cached earlier stay in place.
 */
package com.dh.framework.manager;

import android.app.Activity;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.logsdk.log.Log;
import com.dh.server.DHUrl;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the dynamic settings (DHUrl "dynamicConfig") into CacheManager.
 */
public final class ConfigManager {

    public static void initActivity(Activity activity) {
        String url = DHUrl.queryUrl(activity, "dynamicConfig", null);
        if (url == null) {
            Log.w("dynamicConfig: no url");
            return;
        }
        // The params map is empty, so the GET carries only the URL's own query; each attempt gets
        // 10 s limits and one retry on the same URL before any spare-host attempt, and the
        // no-argument callback shows no dialog or toast.
        DHHttpUtils.get(activity, url, new ConcurrentHashMap<String, String>(), new DHHttpCallBack<String>() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // optString turns numbers and nested objects into their text, so every
                        // value is stored as a string; a key missing from this response keeps its
                        // old cached value.
                        CacheManager.put(key, json.optString(key));
                    }
                } catch (Exception e) {
                    Log.e("dynamicConfig: " + e);
                }
            }

            @Override
            public void onFailure(Throwable error, int errorNo, String errorMsg) {
                Log.w("dynamicConfig: " + errorNo + " " + errorMsg);
            }
        }, 10, 1);
    }
}
