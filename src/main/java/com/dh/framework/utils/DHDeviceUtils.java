/*
 * Reads connectivity state and builds a device fingerprint hash from the Android id, brand and
 * model.
 */
package com.dh.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Device state for the framework.
 */
public final class DHDeviceUtils {

    public static boolean isNetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** MD5 (32 hex digits) of the Android id, brand and model. */
    public static String getDeviceMD5(Context context) {
        // A null Android id is concatenated as the text "null", so the hash still gets input.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + Build.BRAND + Build.MODEL;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as a positive number and %032x pads leading zeros, so a
            // digest starting 0x0a still gives 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }
}
