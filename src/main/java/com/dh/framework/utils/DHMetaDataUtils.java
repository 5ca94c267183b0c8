/*
 * Loads the app's manifest meta-data into one process-wide static Bundle and serves it as a small
 * key-value store. getMetaData fills the Bundle on first use and, if the cache has no value yet,
 * stores a combined channel string in CacheManager. The put methods write into that same Bundle,
 * so runtime values sit beside manifest values for later get calls. The get methods return an
 * empty string, false or -1 instead of throwing when a key is absent.
 */
package com.dh.framework.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dh.framework.exception.DHException;
import com.dh.framework.manager.CacheManager;

public final class DHMetaDataUtils {

    /**
     * Shared by every caller in the process; whether it is empty is the only sign that manifest
     * meta-data has already been loaded.
     */
    private static Bundle bundle = new Bundle();

    /**
     * 读manifest中自定义参数
     */
    public static Bundle getMetaData(Context context) {
        if (bundle.isEmpty()) {
            try {
                // Tries the lookup up to four times and stops once meta-data has been copied in.
                // If the manifest declares none, all four attempts run and the Bundle stays empty,
                // so the next call repeats them unless a put has filled it meanwhile.
                for (int i = 0; i < 4 && bundle.isEmpty(); i++) {
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (info.metaData != null) {
                        bundle.putAll(info.metaData);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                new DHException(e).log();
            }
            Log.d("DHUnion", "initMetaData: " + bundle.toString());
            if (TextUtils.isEmpty(CacheManager.getString("dh_channels"))) {
                // Joins three meta-data values with underscores, e.g. 10, main and sub give
                // "10_main_sub"; a missing key contributes the text "null" through string
                // concatenation.
                CacheManager.put("dh_channels", bundle.get("dh_channelId") + "_" + bundle.get("dh_mainchannel") + "_" + bundle.get("dh_secochannel"));
            }
        }
        return bundle;
    }

    public static void putString(Context context, String key, String value) {
        getMetaData(context).putString(key, value);
    }

    public static void putFloat(Context context, String key, float value) {
        if (getMetaData(context) != null) {
            getMetaData(context).putFloat(key, value);
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (getMetaData(context) != null) {
            getMetaData(context).putBoolean(key, value);
        }
    }

    public static void putInt(Context context, String key, int value) {
        if (getMetaData(context) != null) {
            getMetaData(context).putInt(key, value);
        }
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(getMetaData(context), key);
    }

    public static boolean getBoolean(Bundle bundle, String key) {
        // Key presence is checked first, so a missing key gives false, and a key holding a
        // non-boolean value also gives false through Bundle's default.
        return bundle != null && bundle.containsKey(key) ? bundle.getBoolean(key) : false;
    }

    public static String getString(Context context, String key) {
        return getString(getMetaData(context), key);
    }

    public static String getString(Bundle bundle, String key) {
        if (bundle == null) return "";
        // Reads untyped and calls toString, so a numeric manifest value such as 123 comes back as
        // "123" instead of null.
        Object value = bundle.get(key);
        return value != null ? value.toString() : "";
    }

    public static int getInt(Context context, String key) {
        return getInt(getMetaData(context), key);
    }

    public static int getInt(Bundle bundle, String key) {
        // -1 marks a missing key, so callers cannot tell it apart from a stored -1.
        return bundle != null && bundle.containsKey(key) ? bundle.getInt(key) : -1;
    }
}
