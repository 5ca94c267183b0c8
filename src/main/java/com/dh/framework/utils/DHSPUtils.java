/*
 * Wraps the private SharedPreferences file "dh_sdk_sp" with string and int accessors; each
 * getInstance call builds a new wrapper, but all of them reach the same file.
 */
package com.dh.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own SharedPreferences file.
 */
public final class DHSPUtils {

    private final SharedPreferences sp;

    private DHSPUtils(Context context) {
        // Using the application context keeps the wrapper from holding on to an Activity.
        sp = context.getApplicationContext().getSharedPreferences("dh_sdk_sp", Context.MODE_PRIVATE);
    }

    public static DHSPUtils getInstance(Context context) {
        return new DHSPUtils(context);
    }

    public SharedPreferences getSharedPreferences() {
        return sp;
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void setString(String key, String value) {
        // apply returns at once and writes to disk in the background; a null value removes the
        // key, which CacheManager.put relies on.
        sp.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }
}
