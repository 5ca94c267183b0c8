package com.dh.framework.manager;

import android.content.Context;

import com.dh.framework.DHFramework;
import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.framework.utils.DHSPUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide key/value cache: values in memory, then values saved in SharedPreferences, then the
 * manifest meta-data.
 */
public final class CacheManager {

    private static final ConcurrentHashMap<String, String> MEMORY = new ConcurrentHashMap<>();

    /** "" when no value is found anywhere. */
    public static String getString(String key) {
        String value = MEMORY.get(key);
        if (value != null) {
            return value;
        }
        Context context = DHFramework.getInstance().getContext();
        if (context == null) {
            return "";
        }
        value = DHSPUtils.getInstance(context).getString(key, null);
        return value != null ? value : DHMetaDataUtils.getString(context, key);
    }

    /** Keeps the value in memory and saves it; null removes it. */
    public static void put(String key, String value) {
        putByNotSaveToSP(key, value);
        Context context = DHFramework.getInstance().getContext();
        if (context != null) {
            DHSPUtils.getInstance(context).setString(key, value);
        }
    }

    /** Keeps the value in memory only; null removes it. */
    public static void putByNotSaveToSP(String key, String value) {
        if (value == null) {
            MEMORY.remove(key);
        } else {
            MEMORY.put(key, value);
        }
    }
}
