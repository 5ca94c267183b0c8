/*
 * Thin wrappers over android.util.Log: the one-argument forms log under the fixed TAG, the
 * two-argument forms under the caller's tag. String.valueOf turns a null message into the text
 * "null" rather than passing null on.
 */
package com.dh.logsdk.log;

/**
 * The SDK's log: android.util.Log, tag "DHUnion" for the one-argument forms.
 */
public final class Log {

    public static final String TAG = "DHUnion";

    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
