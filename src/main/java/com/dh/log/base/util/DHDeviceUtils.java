/*
 * Reads device, network, app and time values for log records and returns each as text. Values that
 * can be missing or need a permission are wrapped so that a null result or a thrown error becomes
 * "", while the Build fields pass through as the platform gives them. getStringRandom and the two
 * time methods return a new value on each call.
 */
package com.dh.log.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.dh.framework.utils.DHMetaDataUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Device and app values for the log records; "" where the device does not give one.
 */
public final class DHDeviceUtils {

    public static String GetBrand() {
        return Build.BRAND;
    }

    public static String GetPhoneModelName() {
        return Build.MODEL;
    }

    @SuppressWarnings("deprecation")
    public static String GetSerial() {
        return Build.SERIAL;
    }

    public static String GetSystemVersionRelsase() {
        return Build.VERSION.RELEASE;
    }

    /** Screen size in pixels, "width*height". */
    public static String GetRatio(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width comes first, so the values swap with orientation, e.g. "1080*2340" in portrait and
        // "2340*1080" in landscape.
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    /** "wifi", "mobile" (any other connected network), or "none" when offline. */
    public static String GetNetTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected is reported as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Every connected type other than Wi-Fi, such as Ethernet or Bluetooth, also falls into
        // "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String GetPhoneIMEI(Context context) {
        try {
            // getDeviceId throws a SecurityException without the phone-state permission, and a
            // missing TelephonyManager throws at the call; both end as "".
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getMac(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The address comes from the current Wi-Fi connection info; a missing service or any
            // error gives "".
            String mac = wifi.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    @SuppressWarnings("deprecation")
    public static String getVersionCode(Context context) {
        try {
            // Reads the int versionCode; a NameNotFoundException gives "".
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            return "";
        }
    }

    /** e.g. "zh-cn". */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // Lower-cased with the English locale so the result does not depend on the device's case
        // rules, e.g. zh_CN gives "zh-cn"; a locale with no country gives e.g. "en-".
        return (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.ENGLISH);
    }

    /** length characters, each a digit or an ASCII letter. */
    public static String getStringRandom(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);
        // A length of 0 gives ""; a negative length throws at the StringBuilder capacity before
        // the loop.
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** Local time, "yyyy-MM-dd HH:mm:ss". */
    public static String getCurrentDate() {
        // A new formatter on each call keeps concurrent callers from sharing a SimpleDateFormat,
        // which is not thread-safe; the time is in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /** Milliseconds since the epoch. */
    public static String getCurrentTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** "1" on an emulator, else "0". */
    public static String getIsSimulator() {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        // Any one of these fingerprint, model or hardware marks counts as an emulator; an image
        // that carries none of them returns "0".
        boolean emulator = fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
        return emulator ? "1" : "0";
    }

    /** The manifest meta-data value as text, "" when absent. */
    public static String getMateValue(Context context, String key) {
        // Reads through the framework's meta-data helper, so both packages return the same value
        // for a key.
        return DHMetaDataUtils.getString(context, key);
    }
}
